/*
 * Holds one slice model in the tree. A fixed root PackageNode labelled "Classes" is its only
 * child, and setSliceModel points that root at the model's root package so the package subtree
 * rebuilds on demand. Method and class lookups are passed to the root, and a SliceModelStore is
 * only held for callers.
 */
package com.sydalia.javaperf.heatseeker.console.tree;

import com.sydalia.javaperf.heatseeker.console.Console;
import com.sydalia.javaperf.heatseeker.model.ClassModel;
import com.sydalia.javaperf.heatseeker.model.MethodModel;
import com.sydalia.javaperf.heatseeker.model.PackageModel;
import com.sydalia.javaperf.heatseeker.model.SliceModel;
import com.sydalia.javaperf.heatseeker.model.SliceModelStore;

/**
 * Node which contains packages, classes, and a sample model.
 *
 * 
 */
public class SliceModelNode
    extends ParentConsoleTreeNode
{

    private static final long serialVersionUID = 1L;

    public SliceModelNode(ConsoleTreeModel model, ConsoleTreeNode parent,
                          String name)
    {

        super(model, parent);

        this.name = name;

        // The root is added directly, and the inherited loadChildren does nothing, so it survives
        // the first getChildren; its explicit name keeps the null model from being read for a
        // label.
        this.rootPackageNode = new PackageNode(model, this, null, "Classes");
        children.add(rootPackageNode);

    }

    public SliceModel getSliceModel()
    {

        return sliceModel;

    }

    public void setSliceModel(SliceModel sampleModel)
    {

        this.sliceModel = sampleModel;

        PackageModel rootPackageModel = null;
        // A null slice model gives the root a null package model, which loads as an empty
        // "Classes" branch.
        if (sampleModel != null)
        {

            rootPackageModel = sampleModel.getRootPackageModel();

        }

        rootPackageNode.setPackageModel(rootPackageModel);

        model.fireTreeStructureChanged(this);

    }

    public MethodNode findMethodNode(MethodModel methodModel)
    {

        if (methodModel == null)
        {

            return null;

        }

        // The null check here guards before the root's own prefix test reads the class name.
        return rootPackageNode.findMethodNode(methodModel);

    }

    public ClassNode findClassNode(ClassModel classModel)
    {

        if (classModel == null)
        {

            return null;

        }

        return rootPackageNode.findClassNode(classModel);

    }

    public SliceModelStore getSliceModelStore()
    {

        return sliceModelStore;
        
    }
    
    public void setSliceModelStore(SliceModelStore sliceModelStore)
    {
        
        this.sliceModelStore = sliceModelStore;
        
    }
    
    protected void updateConsole(Console console)
    {

        super.updateConsole(console);

        console.activate(this);

    }

    public String toString()
    {

        return name;

    }

    private String name;

    private SliceModel sliceModel;

    private PackageNode rootPackageNode;

    private SliceModelStore sliceModelStore;
    
}
