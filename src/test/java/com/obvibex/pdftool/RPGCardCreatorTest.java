/*
 * Tests RPGCardCreator's loading of the named data sets, merging of card PDFs, renaming of tree
 * nodes, and saving after a data-set change. Several tests assign its static fields (dataSet,
 * masterMap, treeModel, tree, selectedTreePath) directly. Each test therefore sets every field it
 * reads first, rather than relying on state left by another test.
 */
package com.obvibex.pdftool;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RPGCardCreatorTest {
    @TempDir
    Path dir;

    @Test
    void bothDataSetsLoadEveryFilesTopHeading() {
        // Each name yields a map whose keys are the top headings of its files, in exactly this
        // order.
        assertEquals(List.of("Backgrounds and Feats", "Races", "Classes", "Equipment", "Spells", "Magic Items"),
                List.copyOf(RPGCardCreator.ingestMarkDown("5e 2014 SRD").keySet()));
        assertEquals(List.of("Classes", "Lineages and Heritages", "Backgrounds and Talents", "Spells",
                        "Equipment and Magic Items", "Monsters"),
                List.copyOf(RPGCardCreator.ingestMarkDown("Black Flag").keySet()));
    }

    @Test
    void mergeJoinsTheCardsInOrderAndDeletesThem() throws Exception {
        File first = MultipleCardsPerPagePDFTest.cards(dir.resolve("a.tmp"), 1);
        File second = MultipleCardsPerPagePDFTest.cards(dir.resolve("b.tmp"), 2);
        File merged = dir.resolve("merged.pdf").toFile();

        // The first file's one page is followed by the second file's two, giving P0, P0, P1, and
        // both inputs are deleted afterwards.
        RPGCardCreator.mergePdfs(List.of(first.toPath(), second.toPath()), merged);

        try (PDDocument document = Loader.loadPDF(merged)) {
            assertEquals(3, document.getNumberOfPages());
        }
        assertEquals("P0 P0 P1", MultipleCardsPerPagePDFTest.sheetText(merged, 1) + " "
                + MultipleCardsPerPagePDFTest.sheetText(merged, 2) + " " + MultipleCardsPerPagePDFTest.sheetText(merged, 3));
        assertFalse(first.exists() || second.exists());
    }

    @Test
    void renamedNodeKeepsItsSectionInTheSamePlace() {
        RPGCardCreator.dataSet = "5e 2014 SRD";
        RPGCardCreator.masterMap = new LinkedHashMap<>();
        MarkdownParserToTreeMap.parseToMarkdownWithStructure(RPGCardCreator.masterMap,
                "# Spells\n## Fire Bolt\nA bolt.\n## Fireball\nA ball.\n## Light\nA glow.\n");
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(RPGCardCreator.dataSet);
        RPGCardCreator.treeModel = new DefaultTreeModel(root);
        // addBranches adds a node for the content entry too. Under Spells the children are
        // therefore content, Fire Bolt, Fireball and Light, so index 2 is Fireball.
        RPGCardCreator.addBranches(root, RPGCardCreator.masterMap);
        DefaultMutableTreeNode fireball = (DefaultMutableTreeNode) root.getChildAt(0).getChildAt(2);

        RPGCardCreator.renameNode(new TreePath(fireball.getPath()), "Big Fire Ball");

        Map<?, ?> spells = (Map<?, ?>) RPGCardCreator.masterMap.get("Spells");
        // The renamed key stays at index 2 with the same section map, and the node's label changes
        // to the new name.
        assertEquals(List.of("*content*", "Fire Bolt", "Big Fire Ball", "Light"), List.copyOf(spells.keySet()));
        assertEquals("A ball.\n\n", ((Map<?, ?>) spells.get("Big Fire Ball")).get("*content*").toString());
        assertEquals("Big Fire Ball", fireball.toString());
    }

    @Test
    void saveAfterChangingTheDataSetHasNoEntryToWrite() {
        RPGCardCreator.dataSet = "5e 2014 SRD";
        // A selected path from the old data set is left in place, to check that saving after the
        // switch to Black Flag completes without throwing.
        RPGCardCreator.selectedTreePath = new TreePath(new Object[] {"5e 2014 SRD", "Classes", "Fighter", "*content*"});
        RPGCardCreator.tree = new JCheckBoxTree(new DefaultTreeModel(new DefaultMutableTreeNode()));

        RPGCardCreator.importData("Black Flag");

        assertDoesNotThrow(RPGCardCreator::saveDescription);
        // importData replaced the tree's model with one rooted at the new data set's name.
        assertEquals("Black Flag", RPGCardCreator.tree.getModel().getRoot().toString());
    }
}
