/*
 * Drives JCheckBoxTree with synthetic mouse presses and checks which paths end up checked, which
 * events fire, and that swapping the model clears the checks.
 */
package com.obvibex.pdftool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

class JCheckBoxTreeTest {

    /**
     * Dispatches a press 5 pixels inside the top-left of the row's bounds. It sets both the button
     * and its down mask, so the tree's left-button test sees the press as a click of that button.
     */
    static void press(JCheckBoxTree tree, int row, int button, int mask) {
        Rectangle bounds = tree.getRowBounds(row);
        tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, mask,
                bounds.x + 5, bounds.y + 5, 0, 0, 1, false, button));
    }

    @Test
    void leftClickTogglesTheRowsBoxAndANewModelClearsThem() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("5e 2014 SRD");
        DefaultMutableTreeNode content = new DefaultMutableTreeNode("*content*");
        root.add(content);
        JCheckBoxTree tree = new JCheckBoxTree(new DefaultTreeModel(root));
        // Gives the tree a size so its rows have bounds. Row 0 is the root and row 1 is its single
        // child, which shows because the root starts expanded.
        tree.setSize(300, 200);
        List<Object> sources = new ArrayList<>();
        tree.addCheckChangeEventListener(event -> sources.add(event.getSource()));
        TreePath contentPath = new TreePath(content.getPath());

        press(tree, 1, MouseEvent.BUTTON3, InputEvent.BUTTON3_DOWN_MASK);
        assertEquals(0, tree.getCheckedPaths().length);
        press(tree, 1, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK);
        assertArrayEquals(new TreePath[]{contentPath}, tree.getCheckedPaths());
        press(tree, 1, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK);
        assertEquals(0, tree.getCheckedPaths().length);
        // The right click fired nothing, so only the two left clicks appear, each with the row's
        // path as the source.
        assertEquals(List.of(contentPath, contentPath), sources);

        // Checks the box again so the model swap below has something to clear.
        press(tree, 1, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK);
        tree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode("Black Flag")));
        assertEquals(0, tree.getCheckedPaths().length);
    }
}
