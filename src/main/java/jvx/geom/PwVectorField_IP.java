/*
 * Builds and drives the inspector panel of a vector field workshop. The constructor creates the
 * AWT widgets, setParent lays them into a field section and a singularity section (with one card
 * per singularity type holding that type's parameter inspectors), update copies the workshop's
 * state back into the widgets, and the two listener methods turn widget events into workshop
 * calls, each followed by m_pwVF.update(m_pwVF). m_pwVF is null until setParent runs, and every
 * handler returns early in that case. The workshop's TYPE_STRINGS both name the cards and label
 * the type choice, so a choice index equals a type number.
 */
package jvx.geom;

import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.object.PsConfig;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * Interactive panel to control the workshop <it>PwVectorField</it>.
 */

public class PwVectorField_IP extends PjWorkshop_IP
			implements ActionListener, ItemListener
{ 
	/**
	 * Workshop being controlled; assigned only in setParent by casting the parent, so the parent
	 * must be a PwVectorField.
	 */
	protected PwVectorField m_pwVF;
 	protected PsPanel       m_pSing;
 	/**
 	 * Layout of m_pProperties; its cards are keyed by TYPE_STRINGS entries, so the string passed
 	 * to show must match the one used in add.
 	 */
 	protected CardLayout    m_cards;
 	protected Panel         m_pProperties;
 	protected PsPanel 		m_pField;
 	protected Choice 		m_lTypes;
 	protected Checkbox 		m_cMakeTangential;
 	
 	/**
 	 * Radio group, so at most one of the two base checkboxes is checked; both start disabled and
 	 * updateField enables only the one matching the field's current base.
 	 */
 	protected CheckboxGroup m_gBased; 	
 	protected Checkbox 		m_cVertexBased; 	
 	protected Checkbox 		m_cElementBased; 	
 	protected Button 		m_bConvert;
 	
 	/**
 	 * Names of the geometry's vector fields; a row index is passed unchanged as the vector field
 	 * index to setSelectedVF.
 	 */
 	protected List 			m_lVectorFields;
 	
 	protected Button 		m_bAddSing;
 	protected Button		m_bRemoveSing;
 	protected Button		m_bClearSing;
 	
/**
 * Only the checkbox of the current base is enabled, so the base cannot be switched by clicking the
 * other one; that happens through m_bConvert. A getBasedOn value other than 0 or 1 leaves both
 * checkboxes as they were.
 */
protected void updateField()
{
	if(m_pwVF==null)
		return;
	if(m_pwVF.m_VF==null)
		return;
	// 1: based on elements, 0: based on vertices
	if(m_pwVF.m_VF.getBasedOn()== 1)
	{
		PsPanel.setState(m_cElementBased,true);
		PsPanel.setEnabled(m_cVertexBased,false);
		PsPanel.setEnabled(m_cElementBased,true);
	}
	else if(m_pwVF.m_VF.getBasedOn()== 0)
	{
		PsPanel.setState(m_cVertexBased,true);
		PsPanel.setEnabled(m_cVertexBased,true);
		PsPanel.setEnabled(m_cElementBased,false);		
	}
}
	
/**
 * Creates the widgets but leaves most placement to setParent, because the rows there need the
 * workshop's parameter objects.
 */
public PwVectorField_IP() 
{
	setTitle("");
	m_pField=new PsPanel();
	m_pField.addTitle(PsConfig.getMessage(54229));
	this.add(m_pField);
	
	this.addLine(1);
 	m_pSing=new PsPanel();
 	m_pSing.addTitle(PsConfig.getMessage(54230));
 	this.add(m_pSing);
 	
	// The initial checked state is overwritten in update with m_bMakeTangential.
	m_cMakeTangential=new Checkbox(PsConfig.getMessage(54231),true);
	m_cMakeTangential.addItemListener(this);
	m_gBased=new CheckboxGroup();
	m_cVertexBased=new Checkbox(PsConfig.getMessage(54492),m_gBased,true);
	m_cVertexBased.setEnabled(false);
	m_cElementBased=new Checkbox(PsConfig.getMessage(54493),m_gBased,false);
	m_cElementBased.setEnabled(false);
	m_bConvert=new Button(PsConfig.getMessage(54494));
	m_bConvert.addActionListener(this);
	
 	m_lTypes=new Choice();
 	m_lTypes.addItemListener(this);
 	m_bAddSing=new Button(PsConfig.getMessage(54237));
 	m_bAddSing.addActionListener(this);
 	m_bRemoveSing=new Button(PsConfig.getMessage(54234));
 	m_bRemoveSing.addActionListener(this);
 	m_bClearSing=new Button(PsConfig.getMessage(54238));
 	m_bClearSing.addActionListener(this);
 	
 	m_cards=new CardLayout();
 	m_pProperties=new Panel(m_cards);
 	
 	// Three visible rows, single selection only.
 	m_lVectorFields=new List(3,false); 	
 	m_lVectorFields.addItemListener(this);
 			 	
	this.validate();
	
	
	// Runs init only for this exact class, so a subclass is not initialised before its own
	// constructor has finished.
	if(this.getClass()==PwVectorField_IP.class){
		init();
	}
}


/**
 * Translates choice, checkbox and list events into workshop calls. m_centerIndex is 1-based with 0
 * meaning no singularity selected.
 */
public void itemStateChanged(ItemEvent event)
{
	Object source=event.getSource();
	
	if(m_pwVF==null)
		return;
	if(source==m_lTypes)
	{
		// If a singularity is selected and the chosen type differs from its stored type, the type
		// is changed; for example, centerIndex 3 with stored type 0 and choice 2 calls
		// setCenterType(2,2). Otherwise only the visible card changes, so parameters can be viewed
		// for a type before adding a singularity of it.
		if(m_pwVF.m_centerIndex.getValue()>0
				&& m_lTypes.getSelectedIndex()!=m_pwVF.m_centerType.getEntry(m_pwVF.m_centerIndex.getValue()-1))
		{
			m_pwVF.setCenterType(m_pwVF.m_centerIndex.getValue()-1,m_lTypes.getSelectedIndex());			
			m_pwVF.update(m_pwVF);
		}else{ 
			m_cards.show(m_pProperties,m_pwVF.TYPE_STRINGS[m_lTypes.getSelectedIndex()]);
		}
		
	}else if(source==m_cMakeTangential)
	{
		m_pwVF.setMakeTangential(m_cMakeTangential.getState());
		m_pwVF.update(m_pwVF);
	}
	else if(source==m_lVectorFields)
	{
		// AWT List returns -1 when no row is selected; that case is ignored.
		if(m_lVectorFields.getSelectedIndex()>=0)
		{
			m_pwVF.setSelectedVF(m_lVectorFields.getSelectedIndex());
			m_pwVF.update(m_pwVF);
		}
	}
}
 
/**
 * Sets the parent workshop to which this panel belongs.
 * @param parent reference to the parent or owner.
 */
public void setParent(PsUpdateIf parent)
{
	super.setParent(parent);
 	m_pwVF=(PwVectorField)parent;
 	this.setTitle(((PsObject)m_pwVF).getName());
 	// setParent may be called again; clearing the panels avoids stacking duplicate rows.
 	m_pField.removeAll();
 	m_pSing.removeAll();
 	m_pSing.addTitle(PsConfig.getMessage(54230));
 	m_pProperties.removeAll();
 	// First row: a label with the vertex checkbox, and the element checkbox with the convert
 	// button.
 	Panel pBased=new Panel(new GridLayout(1,2));
 	m_pField.add(pBased);
 	Panel pVB=new Panel(new GridLayout(1,2));
 	pVB.add(new Label(PsConfig.getMessage(54496)));
 	pVB.add(m_cVertexBased);
 	pBased.add(pVB);
 	Panel pEB=new Panel(new GridLayout(1,2));
 	pEB.add(m_cElementBased);
 	pEB.add(m_bConvert);
 	pBased.add(pEB);
 	Panel pTan=new Panel(new GridLayout(1,2));
 	pTan.add(new Label(PsConfig.getMessage(54497)));
 	pTan.add(m_cMakeTangential);
 	m_pField.add(pTan);
 	m_pField.add(m_lVectorFields);
 	
 	Panel pTypes=new Panel(new GridLayout(1,2));
 	m_pSing.add(pTypes);
 	pTypes.add(new Label(PsConfig.getMessage(54240)));
 	pTypes.add(m_lTypes);
 	
	m_pSing.add(new Label(PsConfig.getMessage(54241)));
 	m_pSing.add(m_pProperties);
 	Panel pInfo;
 	// The scale inspector goes straight into m_pSing, outside the cards, so it stays visible for
 	// every type.
 	if(m_pwVF.m_scale!=null)
 	{
 		m_pSing.add(m_pwVF.m_scale.assureInspector("Info","_IP"));
 	}
  	// Each block builds one card from the inspectors of one type; null parameters are skipped, so
  	// a card may be empty.
  	pInfo=new PsPanel();
	if(m_pwVF.m_centerInfluence!=null)
	{
		pInfo.add(m_pwVF.m_centerInfluence.assureInspector("Info","_IP"));
	}
	if(m_pwVF.m_angleStraight!=null)
	{
		pInfo.add(m_pwVF.m_angleStraight.assureInspector("Info","_IP"));
	}
	m_pProperties.add(m_pwVF.TYPE_STRINGS[2],pInfo);

	pInfo=new PsPanel();
	if(m_pwVF.m_slope!=null)
	{
		pInfo.add(m_pwVF.m_slope.assureInspector("Info","_IP"));
	}
	if(m_pwVF.m_principleA!=null)
	{
		pInfo.add(m_pwVF.m_principleA.assureInspector("Info","_IP"));
	}
	if(m_pwVF.m_principleB!=null)
	{
		pInfo.add(m_pwVF.m_principleB.assureInspector("Info","_IP"));
	}
	if(m_pwVF.m_angleExp!=null)
	{
		pInfo.add(m_pwVF.m_angleExp.assureInspector("Info","_IP"));
	}
	m_pProperties.add(m_pwVF.TYPE_STRINGS[0],pInfo);

 	pInfo=new PsPanel();
 	if(m_pwVF.m_slope2!=null)
 	{
 		pInfo.add(m_pwVF.m_slope2.assureInspector("Info","_IP"));
 	}
	m_pProperties.add(m_pwVF.TYPE_STRINGS[1],pInfo);

 	pInfo=new PsPanel();
 	if(m_pwVF.m_xStretch!=null)
 	{
 		pInfo.add(m_pwVF.m_xStretch.assureInspector("Info","_IP"));
 	}
	if(m_pwVF.m_yStretch!=null)
	{
		pInfo.add(m_pwVF.m_yStretch.assureInspector("Info","_IP"));
	}
	if(m_pwVF.m_rotation!=null)
	{
		pInfo.add(m_pwVF.m_rotation.assureInspector("Info","_IP"));
	}
	if(m_pwVF.m_sheer!=null)
	{
		pInfo.add(m_pwVF.m_sheer.assureInspector("Info","_IP"));
	}
	if(m_pwVF.m_decay!=null)
	{
		pInfo.add(m_pwVF.m_decay.assureInspector("Info","_IP"));
	}
	if(m_pwVF.m_decInner!=null)
	{
		pInfo.add(m_pwVF.m_decInner.assureInspector("Info","_IP"));
	}
	m_pProperties.add(m_pwVF.TYPE_STRINGS[3],pInfo);

	pInfo=new PsPanel();
	if(m_pwVF.m_zkFact!=null)
	{
		pInfo.add(m_pwVF.m_zkFact.assureInspector("Info","_IP"));
	}
	if(m_pwVF.m_power!=null)
	{
		pInfo.add(m_pwVF.m_power.assureInspector("Info","_IP"));
	}
	m_pProperties.add(m_pwVF.TYPE_STRINGS[4],pInfo);
	
	pInfo=new PsPanel();
	if(m_pwVF.m_1_zkFact!=null)
	{
		pInfo.add(m_pwVF.m_1_zkFact.assureInspector("Info","_IP"));
	}
	if(m_pwVF.m_1_zkPower!=null)
	{
		pInfo.add(m_pwVF.m_1_zkPower.assureInspector("Info","_IP"));
	}
	m_pProperties.add(m_pwVF.TYPE_STRINGS[5],pInfo);

		
	// Starts on the card of type 0, matching the first choice entry added below.
	m_cards.show(m_pProperties, m_pwVF.TYPE_STRINGS[0]);
 	
 	m_lTypes.removeAll();
 	// The bound is inclusive, giving TYPE_MAX+1 entries; update relies on this when it compares
 	// TYPE_MAX with getItemCount()-1.
 	for(int type=0; type<=m_pwVF.TYPE_MAX; type++)
 	{
 		m_lTypes.addItem(m_pwVF.TYPE_STRINGS[type]);
 	}	
 	//define panel to add for add, remove and clear Singularity
 	pInfo=new PsPanel();
 	// Below the cards: the selected-singularity index inspector followed by the add, remove and
 	// clear buttons.
 	if(m_pwVF.m_centerIndex!=null)
 	{
 		pInfo.add(m_pwVF.m_centerIndex.assureInspector("Info","_IP"));
 	}
 	//add button Panel for Add Singularity, Remove Singularity and Clear 
 	Panel pButt=new Panel();
	pButt.add(m_bAddSing);
	pButt.add(m_bRemoveSing);
	pButt.add(m_bClearSing);
	pInfo.add(pButt);
	m_pSing.addLine(1);
	m_pSing.add(pInfo);
	
}
		
public String getNotice()
{
	return PsConfig.getMessage(54495);
}
		
public Dimension getDialogSize()
{
  // Fixed dialog size of 400 by 680 pixels.
  return new Dimension(400,680);
}
 
public boolean update(Object event)
{
	// Only updates coming from the own workshop refresh the widgets; everything else is handed to
	// the superclass.
	if(event!=m_pwVF || m_pwVF==null)
		return super.update(event);
	
	
	//make tangential allowed only for elementSets
	if(m_pwVF.getGeometry() instanceof PgElementSet)
		m_cMakeTangential.setEnabled(true);
	else 
		m_cMakeTangential.setEnabled(false);
		
	if(m_pwVF.m_centerIndex!=null)
	{
		// Refills the choice when its size no longer fits the type count; for example, TYPE_MAX 5
		// needs 6 items.
		if(m_pwVF.TYPE_MAX!=m_lTypes.getItemCount()-1)
		{
	 		m_lTypes.removeAll();
		 	for(int type=0; type<=m_pwVF.TYPE_MAX; type++)
		 	{
		 		m_lTypes.addItem(m_pwVF.TYPE_STRINGS[type]);
		 	}		
	 	}
		// Shows the type and parameters of the selected singularity, which is centerIndex-1. Each
		// m_parameters[k] holds one value per singularity and is copied into its inspector object
		// in the fixed order 0 to 16.
		if(m_pwVF.m_centerIndex.getValue()>=1 && m_pwVF.m_centers.getNumVertices() > 0 )
		{
			int selected=m_pwVF.m_centerIndex.getValue()-1;
			int type=m_pwVF.getCenterType(selected);
			PsPanel.select(m_lTypes,type);
			m_cards.show(m_pProperties,m_pwVF.TYPE_STRINGS[type]);
			if(m_pwVF.m_centerInfluence!=null && m_pwVF.m_parameters[0]!=null)
			{
				m_pwVF.m_centerInfluence.setValue(m_pwVF.m_parameters[0].getEntry(selected));
			}
			if(m_pwVF.m_angleStraight!=null && m_pwVF.m_parameters[1]!=null)
			{
				m_pwVF.m_angleStraight.setValue(m_pwVF.m_parameters[1].getEntry(selected));
			}
			if(m_pwVF.m_slope!=null && m_pwVF.m_parameters[2]!=null)
			{
				m_pwVF.m_slope.setValue(m_pwVF.m_parameters[2].getEntry(selected));
			}
			if(m_pwVF.m_principleA!=null && m_pwVF.m_parameters[3]!=null)
			{
				m_pwVF.m_principleA.setValue(m_pwVF.m_parameters[3].getEntry(selected));
			}
			if(m_pwVF.m_principleB!=null && m_pwVF.m_parameters[4]!=null)
			{
				m_pwVF.m_principleB.setValue(m_pwVF.m_parameters[4].getEntry(selected));
			}
			if(m_pwVF.m_angleExp!=null && m_pwVF.m_parameters[5]!=null)
			{
				m_pwVF.m_angleExp.setValue(m_pwVF.m_parameters[5].getEntry(selected));
			}
			if(m_pwVF.m_slope2!=null && m_pwVF.m_parameters[6]!=null)
			{
				m_pwVF.m_slope2.setValue(m_pwVF.m_parameters[6].getEntry(selected));
			}
			if(m_pwVF.m_xStretch!=null && m_pwVF.m_parameters[7]!=null)
			{
				m_pwVF.m_xStretch.setValue(m_pwVF.m_parameters[7].getEntry(selected));
			}
			if(m_pwVF.m_yStretch!=null && m_pwVF.m_parameters[8]!=null)
			{
				m_pwVF.m_yStretch.setValue(m_pwVF.m_parameters[8].getEntry(selected));
			}
			if(m_pwVF.m_rotation!=null && m_pwVF.m_parameters[9]!=null)
			{
				m_pwVF.m_rotation.setValue(m_pwVF.m_parameters[9].getEntry(selected));
			}
			if(m_pwVF.m_sheer!=null && m_pwVF.m_parameters[10]!=null)
			{
				m_pwVF.m_sheer.setValue(m_pwVF.m_parameters[10].getEntry(selected));
			}
			if(m_pwVF.m_decay!=null && m_pwVF.m_parameters[11]!=null)
			{
				m_pwVF.m_decay.setValue(m_pwVF.m_parameters[11].getEntry(selected));
			}
			if(m_pwVF.m_decInner!=null && m_pwVF.m_parameters[12]!=null)
			{
				m_pwVF.m_decInner.setValue(m_pwVF.m_parameters[12].getEntry(selected));
			}
			if(m_pwVF.m_zkFact!=null && m_pwVF.m_parameters[13]!=null)
			{
				m_pwVF.m_zkFact.setValue(m_pwVF.m_parameters[13].getEntry(selected));
			}
			if(m_pwVF.m_power!=null && m_pwVF.m_parameters[14]!=null)
			{
				// These last three values are cast to int, which truncates any fractional part
				// toward zero.
				m_pwVF.m_power.setValue((int)m_pwVF.m_parameters[14].getEntry(selected));
			}
			if(m_pwVF.m_1_zkFact!=null && m_pwVF.m_parameters[15]!=null)
			{
				m_pwVF.m_1_zkFact.setValue((int)m_pwVF.m_parameters[15].getEntry(selected));
			}
			if(m_pwVF.m_1_zkPower!=null && m_pwVF.m_parameters[16]!=null)
			{
				m_pwVF.m_1_zkPower.setValue((int)m_pwVF.m_parameters[16].getEntry(selected));
			}		
		}
	}
	//vector field field
	if(m_pwVF.getGeometry()!=null && m_pwVF.getGeometry() instanceof PgPointSet)
	{
		// The list is rebuilt only when the count or some name differs, so an unchanged list keeps
		// its selection across updates.
		PgPointSet ps=(PgPointSet)m_pwVF.getGeometry();
		int n=ps.getNumVectorFields();
		boolean changed=false;
		if(n==m_lVectorFields.getItemCount())
		{
			for(int i = 0; i < n; i++)
				if(!m_lVectorFields.getItem(i).equals(((PsObject)ps.getVectorField(i)).getName()))
				{
					changed=true;
					break;
				}
		}else changed=true;
		if(changed)
		{
			m_lVectorFields.removeAll();
			for(int i=0;i<n;i++)
				m_lVectorFields.add(((PsObject)ps.getVectorField(i)).getName());
		}
		if(ps.getSelectedVectorField()!=null)
		{
			// Moves the list selection to the geometry's selected vector field; an index of -1 or
			// the row already selected leaves it alone.
			int index=ps.getIndexOfVectorField(ps.getSelectedVectorField());
			if(index>=0 && index!=m_lVectorFields.getSelectedIndex())
				m_lVectorFields.select(index);
		}
	}
	
	// The convert button also needs m_bAllowConvert, and both controls need an element set with a
	// field present.
	if(m_pwVF.m_VF!=null && m_pwVF.m_pointSet instanceof PgElementSet)
	{
		PsPanel.setEnabled(m_cMakeTangential,true);	
		PsPanel.setEnabled(m_bConvert,m_pwVF.m_bAllowConvert);	
	}
	else 
	{
		PsPanel.setEnabled(m_cMakeTangential,false);	
		PsPanel.setEnabled(m_bConvert,false);	
	}
	// Runs after the convert button's state is set; updateField then changes only the base
	// checkboxes.
	updateField();
	PsPanel.setState(m_cMakeTangential,m_pwVF.m_bMakeTangential);
	
	// Returning true marks the workshop's own update as handled here without passing it to the
	// superclass.
	return true;
}
 
/**
 * Button handler. Unknown sources go to the superclass, so inherited buttons keep working.
 */
public void actionPerformed(ActionEvent event) 
{
	if(m_pwVF==null)
		return;
	Object source=event.getSource();
	
	if(source==m_bAddSing)
	{
		int type=m_lTypes.getSelectedIndex();
		// Adds a singularity of the type shown in the choice, then selects the new one, which is
		// last at getNumCenters()-1, so the following update shows its card and parameters.
		m_pwVF.addCenter(type);
		m_pwVF.selectCenter(m_pwVF.getNumCenters()-1);
		m_pwVF.update(m_pwVF);
	}
	else if(source==m_bRemoveSing)
	{
		// Removes whichever singularity the workshop reports as selected.
		m_pwVF.removeCenter(m_pwVF.getSelectedCenter());
		m_pwVF.update(m_pwVF);
	}
	else if(source==m_bClearSing)
	{
		m_pwVF.clearCenter();
		m_pwVF.update(m_pwVF);
	}
	else if(source==m_bConvert)
	{
		// Switches the field between vertex and element base; the following update makes
		// updateField move the enabled checkbox.
		m_pwVF.convertToOtherBase();
		m_pwVF.update(m_pwVF);
	}
	else super.actionPerformed(event);
}


	/**
	 * Adds nothing to the superclass's init.
	 */
	public void init(){
		super.init();
	}
	
}
