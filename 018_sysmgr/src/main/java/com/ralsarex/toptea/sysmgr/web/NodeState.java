/*
 * Holds a tree node's expanded flag and a negative id taken from a class-wide counter. Instances
 * get -1, -2, -3 in creation order.
 */
package com.ralsarex.toptea.sysmgr.web;

import java.io.Serializable;

class NodeState implements Serializable {
	private boolean state;
  private int id;

  private static int idGenrator = 0;

	public NodeState() {
    this(false);
	}

  public NodeState(boolean state_) {
    this.state = state_;
    id = --idGenrator;
  }

	public boolean getState() {
		return state;
	}
	public void setState(boolean state_) {
		this.state = state_;
	}
  public int getIntId(){
    return id;
  }
  public String getStringId() {
    return String.valueOf(id);
  }
	/**
	 * Prints as id=state, for example -3=true.
	 */
	public String toString() {
		return id+"="+state;
	}
}
