/*
 * Standalone entry point that calls Tools.getPreviousTime for two cron expressions without a
 * Spring context, plus a recursive tree printer.
 */
package com.ralsarex.toptea.sysmgr.opt.kqi;

import com.ralsarex.toptea.sysmgr.opt.kqi.util.Tools;

import java.text.ParseException;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

public class TestWithoutSpring
{

	
	public static void main(String[] args)
	{
		try {
			// The results are discarded; only a ParseException would be visible.
			Tools.getPreviousTime("0 0/15 * * * ?",System.currentTimeMillis());
			Tools.getPreviousTime("0 0 * * * ?",System.currentTimeMillis());
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	public static void printTree(DefaultMutableTreeNode node){
		// Depth-first: each child is printed with its parent before that child's own children are
		// visited.
		if(!node.isLeaf()){
			Enumeration e=node.children();
			while(e.hasMoreElements()){
				DefaultMutableTreeNode n=(DefaultMutableTreeNode)e.nextElement();
				System.out.println("儿子："+n.getUserObject()+"    父亲："+node.getUserObject());
				printTree(n);
			}
		}
	}
}
