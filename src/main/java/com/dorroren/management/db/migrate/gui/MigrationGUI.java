package com.dorroren.management.db.migrate.gui;

import com.dorroren.branding.BrandingFactory;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * Window of the message store migration: the figures GUIStatsRefresher writes (pass, items
 * migrated, current step, errors, last refresh), the statistics, log and error texts, and the
 * button that closes the program once the migration is complete. Closing is confirmed by the
 * window listener MigrationEntry adds.
 */
public class MigrationGUI extends JFrame {
	private static final long serialVersionUID = 4511296415337622018L;

	private final JLabel lblPass = new JLabel("1");
	private final JLabel lblTotalMigrated = new JLabel("0");
	private final JLabel lblCurrentStep = new JLabel("--");
	private final JLabel lblErrors = new JLabel("0");
	private final JLabel lblRefreshDate = new JLabel("--");

	/**
	 * Read-only and monospaced, so that column-aligned text keeps its alignment.
	 */
	private final JTextArea txtStatistics = newTextArea();
	private final JTextArea txtLogs = newTextArea();
	private final JTextArea txtErrors = newTextArea();

	private final JButton btnComplete = new JButton("Migration complete - Exit");

	/**
	 * Volatile, so a value set by the close handlers on the event thread is seen by other threads.
	 */
	private volatile boolean closeCalled = false;

	public MigrationGUI() {
		setTitle(BrandingFactory.getInstance().getProductName() + " 3 Migration");
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("retain.png")));
		// The window closes only through the confirming listener MigrationEntry adds, which
		// cancels the migration before disposing.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// Five rows of caption and value, one per figure; another figure needs another row here.
		JPanel figures = new JPanel(new GridLayout(5, 2, 10, 2));
		figures.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		addFigure(figures, "Pass:", lblPass);
		addFigure(figures, "Items migrated:", lblTotalMigrated);
		addFigure(figures, "Last completed step:", lblCurrentStep);
		addFigure(figures, "Errors:", lblErrors);
		addFigure(figures, "Last refresh:", lblRefreshDate);

		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Statistics", new JScrollPane(txtStatistics));
		tabs.addTab("Logs", new JScrollPane(txtLogs));
		tabs.addTab("Errors", new JScrollPane(txtErrors));

		// Starts hidden and disabled. Whatever reports completion must set both before the button
		// can be used.
		btnComplete.setVisible(false);
		btnComplete.setEnabled(false);
		JPanel buttons = new JPanel();
		buttons.add(btnComplete);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(figures, BorderLayout.NORTH);
		getContentPane().add(tabs, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);

		setSize(900, 650);
		setLocationRelativeTo(null);
	}

	private static JTextArea newTextArea() {
		JTextArea area = new JTextArea();
		area.setEditable(false);
		area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		return area;
	}

	private static void addFigure(JPanel panel, String caption, JLabel value) {
		panel.add(new JLabel(caption));
		panel.add(value);
	}

	public JLabel getLblPass() {
		return lblPass;
	}

	public JLabel getLblTotalMigrated() {
		return lblTotalMigrated;
	}

	public JLabel getLblCurrentStep() {
		return lblCurrentStep;
	}

	public JLabel getLblErrors() {
		return lblErrors;
	}

	public JLabel getLblRefreshDate() {
		return lblRefreshDate;
	}

	public JTextArea getTxtStatistics() {
		return txtStatistics;
	}

	public JTextArea getTxtLogs() {
		return txtLogs;
	}

	public JTextArea getTxtErrors() {
		return txtErrors;
	}

	public JButton getBtnComplete() {
		return btnComplete;
	}

	public void setCloseCalled(boolean closeCalled) {
		this.closeCalled = closeCalled;
	}
}
