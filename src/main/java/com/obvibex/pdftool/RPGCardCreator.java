/*
 * Loads a set of Markdown resources into one nested LinkedHashMap and shows it as a checkbox tree
 * in a Swing window, next to an editable text area and export settings. In that map, heading keys
 * map to further maps and content keys map to StringBuilder text. The check listener, Save and
 * rename handlers and PDF export all find their entry by walking a TreePath from the root node
 * through these maps, using each node's label as the key. The code shares static state (masterMap,
 * dataSet, tree, treeModel, selectedTreePath, textArea, settingsMap), so masterMap must be filled
 * before the GUI builds the tree. The Create PDF handler copies the controls into settingsMap
 * before createPDF reads it.
 */
package com.obvibex.pdftool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.io.RandomAccessStreamCache;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

/**
 * Holds all state in static fields, and its methods run from the Swing event thread once main has
 * scheduled the GUI.
 */
public class RPGCardCreator {
    static Properties prop = new Properties();
    /**
     * Root of the loaded data, keyed by tree node labels. Values are either nested LinkedHashMaps
     * or StringBuilders, and insertion order becomes the order of the tree's children.
     */
    static LinkedHashMap<String,Object> masterMap = new LinkedHashMap<>();
    static JCheckBoxTree tree;
    static DefaultTreeModel treeModel;
    /**
     * Path of the last content entry shown in the text area. It stays null until one is shown and
     * is reset to null when the dataset changes.
     */
    static TreePath selectedTreePath;
    static JTextArea textArea;
    static double version = 1.01;
    static JFrame frame;
    static JScrollPane treeScrollPane;
    /**
     * Export options read by createPDF and passed to the HTML converter under the keys fontSize,
     * fontMinSize, fontTitleSize, borderColor and pageSize.
     */
    static HashMap<String, Object> settingsMap = new HashMap<>();
    /**
     * Label of the root tree node and the name of the loaded resource set. Every path walk
     * recognises the root by comparing its label with this string.
     */
    static String dataSet = "5e 2014 SRD";

    private static JSpinner fontTitleSizeSpinner;
    private static JSpinner fontSizeSpinner;
    private static JSpinner fontMinSizeSpinner;
    /**
     * One-element array whose slot the colour chooser listener overwrites; the Create PDF handler
     * reads slot 0.
     */
    private static Color[] borderColor;
    private static JComboBox<String> pageSizeComboBox;

    public static void main(String[] args) {
        // ingestMarkDown builds a LinkedHashMap, so the cast holds, and the map must exist before
        // createAndShowGUI mirrors it into the tree.
        masterMap = (LinkedHashMap<String, Object>) ingestMarkDown(dataSet);

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                createAndShowGUI();
            }
        });

    }

    /**
     * Returns a status message rather than throwing; the Create PDF handler shows an information
     * dialog when the message contains "success" and an error dialog otherwise.
     */
    static String createPDF() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(System.getProperty("user.home")));

        int userSelection = fileChooser.showSaveDialog(frame);

        if (userSelection == JFileChooser.APPROVE_OPTION) {
            // Set by the Create PDF handler just before this call, and given a default when the
            // settings panel is built, so it is not null here.
            String pageSize = (String) settingsMap.get("pageSize");

            File fileToSave = fileChooser.getSelectedFile();
            String multipleCardsPerPageFileName = fileToSave.getAbsolutePath();
            // For every choice other than US Poker Card, the merged cards go to a sibling file
            // first, for example cards.pdf becomes cards.pdf.tmp, and the layout step later writes
            // the chosen name.
            if (!pageSize.toLowerCase().contains("us poker card"))
                fileToSave = new File(multipleCardsPerPageFileName + ".tmp");
            float width = 180.0f;
            float height = 252.0f;
            PDRectangle rectangle = new PDRectangle(width, height);

            //get all selected nodes
            List<Path> pathAndFiles = new ArrayList<>();
            List<File> rotatedFiles = new ArrayList<>();
            try {
                TreePath[] paths = tree.getCheckedPaths();
                // Declared outside the loops, so it holds the last path label that does not
                // contain CONTENT_KEY; for root, Spells, Fireball, then a content key, the card
                // title is Fireball.
                String heading = "";
                for (TreePath tp: paths) {
					LinkedHashMap<String, Object> selectedMap = null;

					// The root label resets the walk to masterMap, and each later label is looked
					// up in the current map. A map result descends one level, and a StringBuilder
					// result is rendered as one card, so paths that stop at a heading add nothing.
					for (Object pathPart: tp.getPath()) {
						if (dataSet.equals(pathPart.toString())) {
							selectedMap = masterMap;

						} else {
							if (!pathPart.toString().contains(MarkdownParserToTreeMap.CONTENT_KEY)) {
								heading = pathPart.toString();
							}
							Object result = selectedMap.get(pathPart.toString());
							if (result != null) {
								if (result instanceof LinkedHashMap) {
									selectedMap = (LinkedHashMap<String, Object>) result;

								} else if (result instanceof StringBuilder) {
									StringBuilder stringBuilder = (StringBuilder) result;
									String html = MarkdownParserToTreeMap.convertMarkdownToHtml(stringBuilder.toString());
									// Wraps the converted Markdown so that the remembered heading
									// appears as the card's title above the body.
									html = "<body><head></head><h3>" + heading + "</h3>" + html + "</body></html>";
									
									Path tempFile;
									try {
										// The heading becomes the temp file's prefix only after
										// characters outside letters, digits, dot and hyphen are
										// replaced.
										tempFile = Files.createTempFile(makeSafePathFileName(heading), ".tmp");

										// Files for which the converter returns true are queued
										// for a quarter turn, and every rendered file is queued
										// for merging in checked-path order.
										boolean rotated = HtmlToPdfConverter.writeHtmlToPDF(tempFile, html,  settingsMap);
										if (rotated){
											rotatedFiles.add(tempFile.toFile());
										}

										pathAndFiles.add(tempFile);
									} catch (Exception e) {
										e.printStackTrace();
										// Removes the files already queued so a failed export
										// leaves none of them behind.
										pathAndFiles.forEach(rendered -> rendered.toFile().delete());
										return "Export failed.\n" + e.getMessage();
									}
								}
							}
						}
					}
				}
				// Rotation must finish before merging, because the merge copies pages from these
				// same temp files.
				for (File rotatedFile : rotatedFiles) {
					rotatePDF(rotatedFile);
				}
                mergePdfs(pathAndFiles,fileToSave );
                if (!pageSize.toLowerCase().contains("us poker card")) {
                	// An identity ordering of 18 indices, passed unchanged to the multi-card
                	// layout.
                	int [] ordering = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17};
                    MultipleCardsPerPagePDF.processFile(multipleCardsPerPageFileName, fileToSave,pageSize,ordering);
                    // Only the intermediate merged file is removed; the laid-out file keeps the
                    // name the user chose.
                    fileToSave.delete();

                }
                return "PDF created successfully";
            } catch (Exception e) {
                e.printStackTrace();
                return "Export failed.\n" + e.getMessage();
            }

        }
        return "PDF creation cancelled.";
    }

    /**
     * Turns every page of the file 90 degrees anticlockwise by changing its rotation attribute,
     * then writes the result over the same file.
     */
    static void rotatePDF(File inputFile) throws IOException {
        // Reads the input file and saves the rotated pages over it, so the merge later picks up
        // the rotated version under the original temp name.
        PDDocument document = Loader.loadPDF(Files.readAllBytes(inputFile.toPath()));

        PDPageTree pages = document.getPages();
        for (PDPage page : pages) {
            int currentRotation = page.getRotation();
            // Java's % keeps the sign, so 0 becomes -90 and 90 becomes 0.
            int newRotation = (currentRotation - 90) % 360;
            page.setRotation(newRotation);
        }

        document.save(inputFile);
        document.close();
        System.out.println("PDF rotated successfully and saved to " + inputFile.getAbsolutePath());
    }
    /**
     * Turns a heading into a file name prefix: "Magic Missile (1st)" becomes
     * "Magic_Missile__1st_", and an empty heading becomes "default_file".
     */
    private static String makeSafePathFileName(String input) {
        String safeName = input.replaceAll("[^a-zA-Z0-9.-]", "_");
        if (safeName.isEmpty()) {
            return "default_file";
        }
        return safeName;
    }

    /**
     * Returns null, after printing the stack trace, when the resource is missing or cannot be
     * loaded. The true flag embeds only the subset of glyphs used.
     */
    private static PDType0Font loadFontFromClassPath(PDDocument document, String fontName) {
        PDType0Font font = null;
        try (InputStream fontInputStream = RPGCardCreator.class.getClassLoader().getResourceAsStream(fontName)) {
            if (fontInputStream == null) {
                throw new IOException("Font file not found in classpath: " + fontName);
            }
            font = PDType0Font.load(document, fontInputStream, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return font;
    }

    /**
     * Appends the pages of each source in list order into one destination file, using a
     * memory-only cache. Sources are deleted only after the merge succeeds, so a failing merge
     * leaves them on disk.
     */
    public static void mergePdfs(List<Path> sourceFiles, File destinationFile) throws IOException {
        PDFMergerUtility merger = new PDFMergerUtility();
        merger.setDestinationFileName(destinationFile.getAbsolutePath());
        for (Path path : sourceFiles) {
            merger.addSource(path.toFile());
        }
        RandomAccessStreamCache.StreamCacheCreateFunction streamCache = IOUtils
                .createMemoryOnlyStreamCache();
        // Writes the destination file named above, replacing any file already there.
        merger.mergeDocuments(streamCache);
        System.out.println("PDFs merged successfully!");

        for (Path toRemove : sourceFiles) {
            if (toRemove.toFile().exists()) {
                toRemove.toFile().delete();
            }
        }
    }

    /**
     * Any name other than "Black Flag", including "Custom", loads the 5e 2014 SRD resource list.
     * Every file is parsed into the same rootMap, so later files add their headings to the ones
     * already there.
     */
    static Map<String, Object> ingestMarkDown(String dataSet) {
        LinkedHashMap<String, Object> rootMap = new LinkedHashMap<>();
        String[] fileNames = {
                "5e 2014 SRD/backgrounds feats and more.md",
                "5e 2014 SRD/races.md",
                "5e 2014 SRD/classes.md",
                "5e 2014 SRD/equipment.md",
                "5e 2014 SRD/spellcasting.md",
                "5e 2014 SRD/magic items.md"

        };
        if ("Black Flag".equals(dataSet)) {
            String[] bf = {
                    "Black Flag/classes.md", "Black Flag/lineage and heritage.md",
                    "Black Flag/backgrounds and talents.md",
                    "Black Flag/spellcasting.md", "Black Flag/equipment and magic items.md",
                    "Black Flag/monsters.md"};
            fileNames = bf;
        }
        for (String fileName : fileNames) {

            StringBuilder sb = new StringBuilder();
            try (InputStream inputStream = RPGCardCreator.class.getClassLoader().getResourceAsStream(fileName);
                 InputStreamReader isr = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                 BufferedReader br = new BufferedReader(isr)) {
                // Lines are rejoined with the platform line separator, so the parser sees the same
                // text whatever line endings the resource used.
                for (String line = br.readLine(); line != null; line = br.readLine()) {
                    sb.append(line).append(System.lineSeparator());
                }
            } catch (IOException e) {
                // A read error is only printed; whatever text was read before it is still parsed
                // below.
                e.printStackTrace();
            }

            String markdown = sb.toString();
            MarkdownParserToTreeMap.parseToMarkdownWithStructure(rootMap, markdown);
        }
        return rootMap;
    }

    /**
     * Builds the frame from masterMap and dataSet; main schedules it on the Swing event thread
     * after loading the data.
     */
    private static void createAndShowGUI() {
        frame = new JFrame("RPG Card Creator v" + version + " by Quillstone Games");
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.setSize(600, 550);

        // Use a BorderLayout for the frame
        frame.setLayout(new BorderLayout());

        // The root's label must equal dataSet for the path walks to start at masterMap.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(dataSet);
        treeModel = new DefaultTreeModel(root);
        addBranches(root, masterMap);

        // Create the CheckBoxTree
        tree = new JCheckBoxTree(treeModel);
        // Runs on every check change, whether a box is checked or cleared. It walks the event's
        // path the same way createPDF does, and when it reaches a content entry it shows the text
        // and remembers the path for Save.
        tree.addCheckChangeEventListener(new JCheckBoxTree.CheckChangeEventListener() {
            @Override
            public void checkStateChanged(JCheckBoxTree.CheckChangeEvent event) {
                System.out.println("event:" + event.getSource());
                LinkedHashMap<String, Object> selectedMap = null;
                String heading = null;
                // The event source is the changed TreePath, not the tree component.
                for (Object pathPart : ((TreePath) event.getSource()).getPath()) {
                    System.out.println("pathPart:" + pathPart + ":" + pathPart.getClass());
                    if (dataSet.equals(pathPart.toString())) {
                        selectedMap = masterMap;
                    } else {
                        // Remember the nearest node that is not an item description as the heading
                        if (!pathPart.toString().contains(MarkdownParserToTreeMap.CONTENT_KEY)) {
                            heading = pathPart.toString();
                        }
                        Object result = selectedMap.get(pathPart.toString());
                        if (result != null) {
                            if (result instanceof LinkedHashMap) {
                                selectedMap = (LinkedHashMap<String, Object>) result;
                            } else if (result instanceof StringBuilder) {
                                StringBuilder text = (StringBuilder) result;
                                textArea.setText(text.toString());
                                // Recorded only when a content entry is reached, so checking a
                                // heading leaves Save pointing at the previous entry.
                                selectedTreePath = (TreePath) event.getSource();
                            }
                        }
                    }
                }
            }


        });
        // A right click on a row other than the root asks for the node's new name.
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                // A path count above 1 skips the root, whose label must keep matching dataSet.
                if (SwingUtilities.isRightMouseButton(e) && path != null && path.getPathCount() > 1) {
                    String newName = JOptionPane.showInputDialog(frame, "New name:", path.getLastPathComponent());
                    // The input dialog returns null on cancel, and empty names are also ignored.
                    if (newName != null && !newName.isEmpty()) {
                        renameNode(path, newName);
                    }
                }
            }
        });

        // Create a split pane
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // Splits any extra width evenly between the tree and the editor side.
        splitPane.setResizeWeight(0.5);
        splitPane.setDividerLocation(0.5);

        // Create a scroll pane and add the tree to it
        treeScrollPane = new JScrollPane(tree);
        splitPane.setLeftComponent(treeScrollPane);

        // Add the text area to the right side of the split pane
        JPanel settingsPanel = createTextAreaAndSettingsPanel();
        splitPane.setRightComponent(settingsPanel);

        frame.add(splitPane, BorderLayout.CENTER);

        //create button panel on bottom for import data and create PDF
        JPanel buttonPanel = new JPanel();
        JButton instructionsButton = new JButton("Instructions");
        instructionsButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // This local text area shadows the static editor, so showing the instructions
                // leaves the editor's text untouched.
                JTextArea textArea = new JTextArea("THE TREE\n" +
                        "Check the boxes of the tree for the various '*content*' entries of the\n" +
                        "abilities/powers/spells you'd like to make into cards. Then click 'Create PDF'.\n\n" +
                        "Clicking a *content* node in the tree will display that item's text in the\n" +
                        "textarea. You can make changes (following 'Markdown syntax' then click the \n" +
                        "'Save' button just under the textarea."
                        + "\n\nRight-clicking a node opens a popup to let you rename it."
                        + "\n\nSETTINGS'"
                        + "\n* Title Font Size: Font size for the text at the top of the card, in points."
                        + "\n* Body Font Size: Card body font size, in points."
                        + "\n* Minimum Font Size: The tool attempts to fit everything on one page. If the"
                        + "\n  text won't fit on one page it lowers the font size by 0.25pt, then tries"
                        + "\n  again. But at some point the text is too hard to read and it should be"
                        + "\n  left as multiple cards. This lets you configure how small it will go."
                        + "\n* Border Color: Pick the color of the card's border."
                        + "\n* Page Size: Print each selected item as a US Poker size card, 9 per US"
                        + "\n  Letter sized page, or 9 per A4 page, or as individual images in a folder."
                        + "\nCHANGE DATASET"
                        + "\nLets you pick other data sets. Currently 'Custom' is not implemented."
                        + "\n\nCREATE PDF"
                        + "\nClick this button to create the PDF. A file chooser will appear for you to select"
                        + "\nselect the filename to use."
                        );
                textArea.setEditable(false);
                JOptionPane.showMessageDialog(frame, textArea, "Instructions", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        buttonPanel.add(instructionsButton);
        JButton comingSoonButton = new JButton("Coming Soon");
        comingSoonButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                JOptionPane.showMessageDialog(frame, "TODO" + "\n* Implement import of custom data."
                        + "\n* More built-in data for existing datasets. (5e creatures? 5e 2024?)"
                		+ "\n* Remember file save location."
						+ "\n* Allow user to set card break location when splitting cards."
						+ "\n* Add title to 2nd cards ('Long Spell Name - b')."
						+ "\n* When creating images, name them based on each card's title.\n",
                        "Coming Soon", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        buttonPanel.add(comingSoonButton);
        JButton importDataButton = new JButton("Change Dataset");
        importDataButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                promptToImportData();
            }
        });
        buttonPanel.add(importDataButton);

        JButton createPDFButton = new JButton("Create PDF");
        createPDFButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {


                // The current control values are copied here because createPDF reads only
                // settingsMap. The spinners hold Doubles, and the page size is the combo box's
                // String.
                settingsMap.put("fontSize", fontSizeSpinner.getModel().getValue());
                settingsMap.put("fontMinSize", fontMinSizeSpinner.getModel().getValue());
                settingsMap.put("fontTitleSize", fontTitleSizeSpinner.getModel().getValue());
                settingsMap.put("borderColor", borderColor[0]);
                settingsMap.put("pageSize", pageSizeComboBox.getModel().getSelectedItem());

                String message = createPDF();
                JOptionPane.showMessageDialog(frame, message, "Export Result",
                        message.toLowerCase().contains("success") ? JOptionPane.INFORMATION_MESSAGE :
                                JOptionPane.ERROR_MESSAGE);
            }
        });
        buttonPanel.add(createPDFButton);
        buttonPanel.setLayout(new FlowLayout());

        // Add button panel at south
        frame.add(buttonPanel, BorderLayout.SOUTH);

        frame.setVisible(true);
    }

    /**
     * Offers the dataset list and reloads only when Import is pressed.
     */
    private static void promptToImportData() {
        Object[] options = {"Import", "Cancel"};

        // import data selection
        String[] data = {"5e 2014 SRD", "Black Flag", "Custom"};
        JList<String> dataOptionsList = new JList<>(data);
        dataOptionsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Preselecting the first entry means pressing Import without clicking still loads the 5e
        // 2014 SRD set.
        dataOptionsList.setSelectedIndex(0);
        JPanel dataSelectionPanel = new JPanel();
        dataSelectionPanel.setLayout(new BoxLayout(dataSelectionPanel, BoxLayout.Y_AXIS));
        dataSelectionPanel.add(new Label("Select the data to import:"));
        dataSelectionPanel.add(dataOptionsList);

        // Create the JOptionPane
        int choice = JOptionPane.showOptionDialog(
                frame,
                dataSelectionPanel,
                "Import Data",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[0]
        );
        System.out.println("choice: " + choice);

        // Handle the user's choice
        if (choice == JOptionPane.YES_OPTION) {//import
            importData(dataOptionsList.getSelectedValue());
            JOptionPane.showMessageDialog(frame, "Changes saved.");
        } else if (choice == JOptionPane.NO_OPTION) {
            JOptionPane.showMessageDialog(frame, "Changes discarded.");
        } else if (choice == JOptionPane.CANCEL_OPTION || choice == JOptionPane.CLOSED_OPTION) {
            JOptionPane.showMessageDialog(frame, "Operation cancelled.");
        }
    }

    /**
     * Replaces masterMap, the root label and the tree model all together, so earlier text edits
     * and renames that lived in the old map are dropped.
     */
    static void importData(String selectedValue) {

        System.out.println("importing data: " + selectedValue);
        masterMap = (LinkedHashMap<String, Object>) ingestMarkDown(selectedValue);

        // dataSet must change before the new root is built, because every path walk compares the
        // root label with dataSet. The shown entry belongs to the old set, so Save has none to write.
        dataSet = selectedValue;
        selectedTreePath = null;
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(dataSet);
        treeModel = new DefaultTreeModel(root);
        // The new nodes are built from the new map so their labels match its keys for later walks.
        addBranches(root, masterMap);

        // Replace the tree model in the existing JCheckBoxTree
        tree.setModel(treeModel);

        tree.setEnabled(true);

    }

    /**
     * Creates the editor and the settings controls, stores them in the static fields, and fills
     * settingsMap with their starting values. This must run before any export reads settingsMap.
     */
    private static JPanel createTextAreaAndSettingsPanel() {
        // Create a panel to hold the text area and settings
        JPanel wrapperPanel = new JPanel(new BorderLayout());

        // Create a text area
        textArea = new JTextArea();
        JScrollPane scrollPane = new JScrollPane(textArea);
        textArea.setMinimumSize(new Dimension(200, 200));
        textArea.setWrapStyleWord(true);
        textArea.setLineWrap(true);
        textArea.setEditable(true);
        wrapperPanel.add(scrollPane, BorderLayout.CENTER);

        // Create a panel for the settings
        JPanel settingsPanel = new JPanel();
        settingsPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        // Set the insets to add some padding between components
        gbc.insets = new Insets(2, 2, 2, 2);

        // Let components fill their cells in both directions
        gbc.fill = GridBagConstraints.BOTH;

        JButton saveButton = new JButton("Save");
        saveButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                System.out.println("saveButton:" + e.getActionCommand());
                saveDescription();

            }
        });
        gbc.gridx = 1;
        // Grid rows start at 6 and rows without components take no height, so only the relative
        // order of the rows matters.
        gbc.gridy = 6;  // Adjust for SaveButton position
        gbc.gridheight = 1;
        settingsPanel.add(saveButton, gbc);


        JLabel label = new JLabel("Export Settings");
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        gbc.gridx = 0;
        gbc.gridy = 8;
        gbc.gridwidth = 1;
        settingsPanel.add(label, gbc);

        JLabel titleFontSizeLabel = new JLabel("Title Font Size:");
        gbc.gridx = 0;
        gbc.gridy = 9;
        settingsPanel.add(titleFontSizeLabel, gbc);

        gbc.gridx = 1;
        gbc.gridy = 9;
        // Title size starts at 14 pt, is limited to 5–20 pt, and moves in steps of 0.25 pt.
        SpinnerNumberModel modelTitleFontSize = new SpinnerNumberModel(14.0, 5.0, 20.0, 0.25);
        fontTitleSizeSpinner = new JSpinner(modelTitleFontSize);
        fontTitleSizeSpinner.setMinimumSize(new Dimension(30, 20));
        settingsPanel.add(fontTitleSizeSpinner, gbc);

        JLabel fontSizeLabel = new JLabel("Default Body Font Size:");
        gbc.gridx = 0;
        gbc.gridy = 10;
        settingsPanel.add(fontSizeLabel, gbc);

        gbc.gridx = 1;
        gbc.gridy = 10;
        // Body size starts at 8 pt, is limited to 5–12 pt, and moves in steps of 0.25 pt.
        SpinnerNumberModel modelFontSize = new SpinnerNumberModel(8.0, 5.0, 12.0, 0.25);
        fontSizeSpinner = new JSpinner(modelFontSize);
        fontSizeSpinner.setMinimumSize(new Dimension(30, 20));
        settingsPanel.add(fontSizeSpinner, gbc);

        JLabel fontMinSizeLabel = new JLabel("Minimum Font Size:");
        gbc.gridx = 0;
        gbc.gridy = 11;
        settingsPanel.add(fontMinSizeLabel, gbc);

        gbc.gridx = 1;
        gbc.gridy = 11;
        // The shrink limit starts at 6.5 pt, is limited to 4–12 pt, and moves in steps of 0.1 pt.
        SpinnerNumberModel modelMinFontSize = new SpinnerNumberModel(6.5, 4.0, 12.0, 0.1);
        fontMinSizeSpinner = new JSpinner(modelMinFontSize);
        fontMinSizeSpinner.setMinimumSize(new Dimension(30, 20));
        settingsPanel.add(fontMinSizeSpinner, gbc);

        JLabel borderColorLabel = new JLabel("Border Color:");
        JPanel borderColorPanel = new JPanel();
        borderColorPanel.add(borderColorLabel);
        borderColor = new Color[]{Color.GRAY};
        borderColorPanel.setBackground(borderColor[0]);
        gbc.gridx = 0;
        gbc.gridy = 12;
        settingsPanel.add(borderColorPanel, gbc);

        gbc.gridx = 1;
        gbc.gridy = 12;
        JButton borderColorButton = new JButton("Choose Color");
        borderColorButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Color newColor = JColorChooser.showDialog(frame, "Choose Background Color", borderColor[0]);
                if (newColor != null) {
                    System.out.println(newColor);
                    borderColor[0] = newColor;
                    borderColorPanel.setBackground(borderColor[0]);
                    // Keeps the label readable on the swatch: grey (128,128,128) sums to 384 and
                    // gets white text, while (140,140,140) sums to 420 and gets black.
                    if (borderColor[0].getRed() + borderColor[0].getGreen() + borderColor[0].getBlue() < 392)
                        borderColorLabel.setForeground(Color.WHITE);
                    else
                        borderColorLabel.setForeground(Color.BLACK);
                }
            }
        });
        settingsPanel.add(borderColorButton, gbc);

        JLabel pageSizeLabel = new JLabel("Page Size:");
        gbc.gridx = 0;
        gbc.gridy = 13;
        settingsPanel.add(pageSizeLabel, gbc);

        gbc.gridx = 1;
        gbc.gridy = 13;
        // createPDF compares the lowercased choice with "us poker card"; every other entry, Images
        // included, goes through the multi-card layout step.
        pageSizeComboBox = new JComboBox<String>(new String[]{"Letter", "A4", "US Poker Card", "Images"});
        pageSizeComboBox.setSelectedIndex(0);
        settingsPanel.add(pageSizeComboBox, gbc);

        // Initialize settings map to default
        settingsMap.put("fontSize", fontSizeSpinner.getModel().getValue());
        settingsMap.put("fontMinSize", fontMinSizeSpinner.getModel().getValue());
        settingsMap.put("fontTitleSize", fontTitleSizeSpinner.getModel().getValue());
        settingsMap.put("borderColor", borderColor[0]);
        settingsMap.put("pageSize", pageSizeComboBox.getModel().getSelectedItem());

        wrapperPanel.add(settingsPanel, BorderLayout.SOUTH);

        // Return the panel
        return wrapperPanel;
    }

    /**
     * Copies the editor's current text into the entry at selectedTreePath, whatever the text area
     * holds at that moment.
     */
    static void saveDescription() {
        // Nothing has been selected in the tree yet
        if (selectedTreePath == null) {
            return;
        }
        LinkedHashMap<String, Object> selectedMap = null;

        for (Object pathPart : selectedTreePath.getPath()) {
            if (dataSet.equals(pathPart.toString())) {
                selectedMap = masterMap;
            } else {
                Object result = selectedMap.get(pathPart.toString());
                if (result != null) {
                    if (result instanceof LinkedHashMap) {
                        selectedMap = (LinkedHashMap<String, Object>) result;
                    } else if (result instanceof StringBuilder) {
                        StringBuilder sb = (StringBuilder) result;
                        // The StringBuilder is refilled in place, so the parent map keeps the same
                        // object and later exports see the new text.
                        sb.delete(0, sb.length());
                        sb.append(textArea.getText());
                    }
                }
            }
        }
    }

    /**
     * Walks the parent path to reach the map that holds the node's key, then renames both that key
     * and the tree node. Only maps have child nodes, so each value on the parent path is a map.
     */
    static void renameNode(TreePath path, String newName) {
        LinkedHashMap<String, Object> selectedMap = null;
        for (Object pathPart : path.getParentPath().getPath()) {
            if (dataSet.equals(pathPart.toString())) {
                selectedMap = masterMap;
            } else {
                selectedMap = (LinkedHashMap<String, Object>) selectedMap.get(pathPart.toString());
            }
        }
        // The map is rebuilt so that the new key keeps the old key's place in the order.
        String oldName = path.getLastPathComponent().toString();
        LinkedHashMap<String, Object> renamed = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : selectedMap.entrySet()) {
            renamed.put(entry.getKey().equals(oldName) ? newName : entry.getKey(), entry.getValue());
        }
        // Refilling the same map object keeps its parent's reference valid; a new map would be
        // detached from masterMap.
        selectedMap.clear();
        selectedMap.putAll(renamed);
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        // The node's label must match its new key, because later walks look keys up by node label.
        node.setUserObject(newName);
        treeModel.nodeChanged(node);
    }

    /**
     * Adds one child node per key in insertion order, recursing into map values, so content
     * entries become leaves labelled with their keys.
     */
    static void addBranches(DefaultMutableTreeNode root, LinkedHashMap<String, Object> map) {
        for (String key : map.keySet()) {
            DefaultMutableTreeNode branch = new DefaultMutableTreeNode(key);
            root.add(branch);
            Object value = map.get(key);
            if (value instanceof LinkedHashMap) {
                addBranches(branch, (LinkedHashMap<String, Object>) value);
            }
        }
    }
}
