package com.sydalia.javaperf.lib.aggregator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Stack;

/**
 * Writes and reads a performance tree node by node with an explicit stack, so that a deep tree
 * does not exhaust the thread's stack as default serialization would.
 */
public class PerformanceTreeSerializer {

    /**
     * writeObject gets the stack so a node can push what follows it; deserialize pops in the same
     * order and so must meet the nodes as they were written.
     */
    public static void serialize(ObjectOutputStream oos, PerformanceTree tree) throws IOException {
        Stack stack = new Stack();
        stack.push(tree);
        while (!stack.isEmpty()) {
            ((PerformanceTreeNode) stack.pop()).writeObject(oos, stack);
        }
    }

    /**
     * Each node is added to its parent once its own fields, and so its invocation identifier,
     * are read.
     */
    public static PerformanceTree deserialize(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        PerformanceTree tree = new PerformanceTree();
        Stack stack = new Stack();
        stack.push(tree);
        while (!stack.isEmpty()) {
            PerformanceTreeNode node = (PerformanceTreeNode) stack.pop();
            node.readObject(ois, stack);
            // Only the root tree has no parent; every other node is attached after readObject has
            // filled its fields.
            if (node.parent != null) {
                node.parent.addChild(node);
            }
        }
        return tree;
    }
}
