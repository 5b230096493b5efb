package com.sydalia.javaperf.ixp.dataviews.classtree;

import com.sydalia.javaperf.ixp.interfaces.ISurveyData;
import com.sydalia.javaperf.ixp.service.Method;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Builds a package-and-class tree of TreeBranch nodes with TreeLeaf method entries, one dotted
 * name segment per branch level.
 */
public class ClassTreeFactory {
    public ClassTreeFactory() {
    }

    /**
     * createClassTree
     * Takes a Method object and builds out its branch in the tree.
     * If an existing tree is passed in, it will be used instead of creating one
     * @param existingTree List
     * @param method Method
     * @return List
     */
    public List createClassTree(List existingTree, Method method) {
        List tree = existingTree;
        if (tree == null) {
            tree = new ArrayList();
        }

        // Each dot-separated part of the class name becomes one branch level, e.g. "a.b.C" walks
        // or creates a, then a.b, then a.b.C, and the last level receives the leaf. A class name
        // with no tokens makes nextToken throw.
        ISurveyData branch = findBranchInListBasedOnName(null,tree,new StringTokenizer(method.getClassName(),"."));
        ISurveyData leaf = new TreeLeaf(method,branch);
        branch.getChildren().add(leaf);

        return tree;
        }

    /**
     * findBranchInListBasedOnName
     * Takes a list and creates branches based on names. Follows that with adding a branch to the tree
     * if it does not exist.
     * @param parent ISurveyData
     * @param branches List
     * @param tok StringTokenizer
     * @return ISurveyData
     */
    private ISurveyData findBranchInListBasedOnName(ISurveyData parent, List branches, StringTokenizer tok) {
        // Always consumes one token. The caller checks hasMoreTokens before recursing, so this is
        // never reached with an empty tokenizer except on the first call.
        String branchName = tok.nextToken();
        if(branchName.equals("ejb20")){
            System.err.println("true");
        }
        // Matching is by display name within one sibling list only, so equal segment names under
        // different parents stay separate branches.
        ISurveyData branch = branchesContainsBranch(branches,branchName);

        //if branch does not exist, create a new branch
        if (branch == null) {
            if (parent != null) {
                // The internal name accumulates the full dotted path, e.g. parent "a.b" plus "C"
                // gives "a.b.C". That path is also the branch's unique id.
                branch = new TreeBranch(branchName, parent.getInternalName() + "." + branchName);
                branch.setParent(parent);
            } else {
                // Top-level branches have no parent, so their internal name is just the segment.
                branch = new TreeBranch(branchName, branchName);
            }
            branches.add(branch);
        }
        if (tok.hasMoreTokens()) {
            return findBranchInListBasedOnName(branch, branch.getChildren(),tok);
        } else {
            return branch;
        }
    }

    /**
     * branchesContainsBranch
     * Searches a list of ISurveyData objects, looking for a branch with matching name.
     * @param branches List
     * @param branchName String
     * @return ISurveyData
     */
    private ISurveyData branchesContainsBranch(List branches, String branchName) {

        Iterator iter = branches.iterator();
        ISurveyData b;
        ISurveyData branch = null;
        while (iter.hasNext()) {
            b = (ISurveyData) iter.next();
            // Leaves can have a null display name, so the branch name must never be null here. A
            // leaf whose method name equals a package segment would be matched as a branch.
            if (b.getDisplayName().equals(branchName)) {
                branch = b;
                break;
            }
        } //end while loop
        return branch;
    }
}
