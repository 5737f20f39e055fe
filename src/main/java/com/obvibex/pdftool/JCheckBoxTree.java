package com.obvibex.pdftool;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A JTree whose rows each show a check box with the node's label. A left click on a row toggles
 * that node's box and tells the listeners, with the row's TreePath as the event source.
 */
public class JCheckBoxTree extends JTree {
    private final Set<TreePath> checkedPaths = new LinkedHashSet<>();
    private final List<CheckChangeEventListener> listeners = new ArrayList<>();

    public static class CheckChangeEvent extends EventObject {
        public CheckChangeEvent(TreePath source) {
            super(source);
        }
    }

    public interface CheckChangeEventListener extends EventListener {
        void checkStateChanged(CheckChangeEvent event);
    }

    public JCheckBoxTree(TreeModel model) {
        super(model);
        JCheckBox checkBox = new JCheckBox();
        checkBox.setOpaque(false);
        setCellRenderer((tree, value, selected, expanded, leaf, row, hasFocus) -> {
            checkBox.setText(value.toString());
            checkBox.setSelected(checkedPaths.contains(getPathForRow(row)));
            return checkBox;
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                TreePath path = getPathForLocation(e.getX(), e.getY());
                if (path == null || !SwingUtilities.isLeftMouseButton(e)) {
                    return;
                }
                if (!checkedPaths.remove(path)) {
                    checkedPaths.add(path);
                }
                repaint();
                CheckChangeEvent event = new CheckChangeEvent(path);
                for (CheckChangeEventListener listener : listeners) {
                    listener.checkStateChanged(event);
                }
            }
        });
    }

    public void addCheckChangeEventListener(CheckChangeEventListener listener) {
        listeners.add(listener);
    }

    /** The checked paths, in the order their boxes were checked. */
    public TreePath[] getCheckedPaths() {
        return checkedPaths.toArray(new TreePath[0]);
    }

    /** A new model starts with no box checked; JTree's constructor calls this before the set exists. */
    @Override
    public void setModel(TreeModel newModel) {
        if (checkedPaths != null) {
            checkedPaths.clear();
        }
        super.setModel(newModel);
    }
}
