/*
 * Serves as a Swing TreeModel over a set of organization domains, with the model object itself as
 * the root. init flattens the organizations of every domain, in domain order, into one array that
 * forms the root's children. For any other node, each query finds the first domain whose
 * exist(node) is true, then the first organization in that domain whose exist(node) is true, and
 * hands the call to that organization. Listener calls are ignored, so views get no change events,
 * and valueForPathChanged only rebuilds the flattened array.
 */
package com.ralsarex.toptea.auc.impl;

import com.ralsarex.toptea.auc.Organization;
import com.ralsarex.toptea.auc.OrganizationDomain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class OrganizationTreeModel
    implements TreeModel, Serializable {
  private OrganizationDomain[] domains = null;
  private Organization[] orgs = null;

  /**
   * init runs in the constructor, so the organizations array is ready before the tree asks for
   * anything; domains must not be null, or init throws.
   */
  public OrganizationTreeModel(OrganizationDomain[] domains) {
    super();
    this.domains = domains;
    init();
  }
  
  /**
   * Two models are equal when their flattened arrays hold equal organizations in the same order,
   * whatever domain arrays they were built from.
   */
  public boolean equals(Object obj) {
  	if (obj instanceof OrganizationTreeModel) {
  		if (Arrays.equals(this.getOrganizations(), ((OrganizationTreeModel)obj).getOrganizations())) {
  			return true;
  		} else {
  			return false;
  		}
  	}
  	return false;
  }

  public int hashCode() {
    // Uses the array length, which equal models share, so it stays consistent with equals.
    return getOrganizations().length;
  }

  public void init() {
    System.out.println("--OrganizationTreeModel refresh()");
    ArrayList orgList = new ArrayList();
    // Domains with no organizations add nothing, so an empty domain array gives a root with no
    // children.
    for (int i = 0; i < domains.length; i++) {
      int orgCount = domains[i].getOrganizations().length;
      for (int j = 0; j < orgCount; j++) {
        orgList.add(domains[i].getOrganizations()[j]);
      }
    }
    orgs = new Organization[orgList.size()];
    orgList.toArray(orgs);
  }

  public Organization[] getOrganizations() {
    return orgs;
  }

  public Object getRoot() {
    return this;
  }

  public String toString() {
    return "组织域";
  }

  public int getChildCount(Object parent) {
    // The root's children are the flattened organizations, e.g. two domains with 2 and 3
    // organizations give 5.
    if (parent instanceof OrganizationTreeModel) {
      return orgs.length;
    }

    for (int i = 0; i < domains.length; i++) {
      if (domains[i].exist(parent)) {
        Organization[] domainOrgs = domains[i].getOrganizations();
        for (int k = 0; k < domainOrgs.length; k++) {
          if (domainOrgs[k].exist(parent)) {
            return domainOrgs[k].getChildCount(parent);
          }
        }
      }
    }
    System.err.println("getChildCount() not found " + parent.getClass().toString());
    // An unmatched node is reported as having no children.
    return 0;
  }

  public boolean isLeaf(Object node) {
    if (node instanceof OrganizationTreeModel) {
      return false;
    }

    for (int i = 0; i < domains.length; i++) {
      if (domains[i].exist(node)) {
        Organization[] domainOrgs = domains[i].getOrganizations();
        for (int k = 0; k < domainOrgs.length; k++) {
          if (domainOrgs[k].exist(node)) {
            return domainOrgs[k].isLeaf(node);
          }
        }
      }
    }
    System.err.println("isLeaf() not found " + node.getClass().toString());
    // An unmatched node is treated as a non-leaf.
    return false;
  }

  public void addTreeModelListener(TreeModelListener l) {

  }

  public void removeTreeModelListener(TreeModelListener l) {

  }

  public Object getChild(Object parent, int index) {
    if (parent instanceof OrganizationTreeModel) {
      // The index must lie within 0 to orgs.length - 1, or an ArrayIndexOutOfBoundsException is
      // thrown.
      return orgs[index];
    }

    for (int i = 0; i < domains.length; i++) {
      if (domains[i].exist(parent)) {
        Organization[] domainOrgs = domains[i].getOrganizations();
        for (int k = 0; k < domainOrgs.length; k++) {
          if (domainOrgs[k].exist(parent)) {
            return domainOrgs[k].getChild(parent, index);
          }
        }
      }
    }
    System.err.println("getChildCount not found " + parent.toString());
    return null;
  }

  public int getIndexOfChild(Object parent, Object child) {
    if (parent instanceof OrganizationTreeModel) {
      for (int i = 0; i < orgs.length; i++) {
        if (orgs[i].equals(child)) {
          return i;
        }
      }
      // At the root a child that isn't found gives -1, while an unmatched parent further down
      // gives 0.
      return -1;
    }

    for (int i = 0; i < domains.length; i++) {
      if (domains[i].exist(parent)) {
        Organization[] domainOrgs = domains[i].getOrganizations();
        for (int k = 0; k < domainOrgs.length; k++) {
          if (domainOrgs[k].exist(parent)) {
            return domainOrgs[k].getIndexOfChild(parent, child);
          }
        }
      }
    }
    System.err.println("getChildCount not found " + parent.toString());
    return 0;
  }

  public void valueForPathChanged(TreePath path, Object newValue) {
    init();
  }

}
