/*
 * Turns a PackageModel into a subtree that is built on demand. When the inherited getChildren
 * finds the node dirty, loadChildren adds one PackageNode per sub-package and one ClassNode per
 * class and sorts them. findMethodNode and findClassNode walk that subtree depth first and skip
 * any branch whose package name is not a prefix of the target's class name. setPackageModel only
 * marks the node dirty, so the children are rebuilt on the next getChildren call.
 */
package com.sydalia.javaperf.heatseeker.console.tree;

import com.sydalia.javaperf.heatseeker.model.ClassModel;
import com.sydalia.javaperf.heatseeker.model.MethodModel;
import com.sydalia.javaperf.heatseeker.model.PackageModel;

import java.util.Collections;
import java.util.Iterator;

/**
 * Node which represents a package and contains its sub-packages and classes.
 */
public class PackageNode
    extends ParentConsoleTreeNode
    implements Comparable
{

    private static final long serialVersionUID = 1L;

    public PackageNode(ConsoleTreeModel model, ConsoleTreeNode parent,
                       PackageModel packageModel)
    {
        this(model, parent, packageModel, null);
    }

    public PackageNode(ConsoleTreeModel model, ConsoleTreeNode parent,
                       PackageModel packageModel, String name)
    {

        super(model, parent);

        if (name == null)
        {

            // set name to the last part of the package name
            name = packageModel.getPackageName();
            // Keeps only the text after the last dot, so "a.b.model" shows as "model"; a name with
            // no dot gives lastIndexOf -1, start index 0, and the whole name.
            name = name.substring(name.lastIndexOf(".") + 1);

        }

        this.packageModel = packageModel;
        this.name = name;

    }

    /**
     * Against any other kind of object, such as a ClassNode, a PackageNode reports itself as
     * smaller, which from this side of the comparison puts packages ahead of classes when
     * loadChildren sorts.
     */
    public int compareTo(Object that)
    {

        if (that instanceof PackageNode)
        {

            return compareTo((PackageNode)that);

        }
        else
        {

            return -1;

        }

    }

    /**
     * Siblings are ordered by display name with case-sensitive String.compareTo, so "Zeta" sorts
     * before "alpha"; a null argument also yields -1.
     */
    public int compareTo(PackageNode that)
    {

        if (that == null)
        {

            return -1;

        }
        else
        {

            return name.compareTo(that.name);

        }

    }

    public PackageModel getPackageModel()
    {

        return packageModel;

    }

    /**
     * The new model is not read here: reset marks the node dirty and fires a change, and the old
     * children stay until getChildren reloads them.
     */
    public void setPackageModel(PackageModel packageModel)
    {

        this.packageModel = packageModel;

        reset();

    }

    public String getPackageName()
    {

        return packageModel.getPackageName();

    }

    /* 
     * @see com.sydalia.javaperf.heatseeker.console.tree.ParentConsoleTreeNode#loadChildren()
     */
    protected void loadChildren()
    {

        // Clearing first keeps a reload from appending duplicates; a null model leaves the node
        // empty, as for a root before a slice model is set.
        children.clear();

        if (packageModel == null)
        {

            return;

        }

        Iterator iterator = packageModel.getPackageModels().iterator();
        while (iterator.hasNext())
        {

            children
                .add(new PackageNode(model, this, (PackageModel)iterator.next()));

        }

        iterator = packageModel.getClassModels().iterator();
        while (iterator.hasNext())
        {

            children.add(new ClassNode(model, this, (ClassModel)iterator.next()));

        }

        Collections.sort(children);

    }

    public MethodNode findMethodNode(MethodModel methodModel)
    {

        if (methodModel == null)
        {

            return null;

        }

        // because this is an optimization, make sure the method appears in this
        // package or one of its children
        String packageName = getPackageName();
        // With package "a.b", class "a.b.util.X" passes because it starts with "a.b.", while
        // "a.bx.Y" fails since the dot is appended before the test; an empty package name matches
        // every class.
        if (!"".equals(packageName)
            && !methodModel.getClassName().startsWith(packageName + "."))
        {

            return null;

        }

        MethodNode methodNode = null;
        Iterator iterator = getChildren().iterator();
        // getChildren loads a dirty subtree first; the loop stops at the first non-null hit, so
        // earlier children in sorted order win.
        while ((methodNode == null) && iterator.hasNext())
        {

            ConsoleTreeNode node = (ConsoleTreeNode)iterator.next();

            if (node instanceof PackageNode)
            {

                methodNode = ((PackageNode)node).findMethodNode(methodModel);

            }
            else if (node instanceof ClassNode)
            {

                methodNode = ((ClassNode)node).findMethodNode(methodModel);

            }

        }

        return methodNode;

    }

    /**
     * Same pruning and depth-first order as findMethodNode, but a ClassNode is returned when its
     * own matches test accepts the model.
     */
    public ClassNode findClassNode(ClassModel classModel)
    {

        if (classModel == null)
        {

            return null;

        }

        // because this is an optimization, make sure the class appears in this
        // package or one of its children
        String packageName = getPackageName();
        if (!"".equals(packageName)
            && !classModel.getClassName().startsWith(packageName + "."))
        {

            return null;

        }

        ClassNode classNode = null;
        Iterator iterator = getChildren().iterator();
        while ((classNode == null) && iterator.hasNext())
        {

            ConsoleTreeNode node = (ConsoleTreeNode)iterator.next();

            if (node instanceof PackageNode)
            {

                classNode = ((PackageNode)node).findClassNode(classModel);

            }
            else if ((node instanceof ClassNode)
                && ((ClassNode)node).matches(classModel))
            {

                classNode = (ClassNode)node;

            }

        }

        return classNode;

    }

    public String toString()
    {

        return name;

    }

    public Object getValue(int id)
    {

        return packageModel.getValue(id);

    }

    private PackageModel packageModel;
    private String name;

}
