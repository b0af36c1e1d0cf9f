/*
 * Shows a modal end-of-pass dialog that asks whether migration should stop or continue, and counts
 * down to an automatic continue. The constructor builds the layout, starts a background countdown
 * thread, then blocks in setVisible(true) until the dialog is hidden, so the caller reads
 * isProceedWithMigration only after a decision. Either a confirmed button press or the countdown
 * running out hides the dialog. proceedWithMigration starts true, so a timeout means continue.
 */
package com.dorroren.management.db.migrate.gui;

import com.ibm.icu.text.MessageFormat;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class CustomDialog extends JDialog implements ActionListener, Runnable {
	private static final long serialVersionUID = -9044944666504310203L;
	private JButton jButton_exitNow = null;
	private JButton jButton_anotherPass = null;

	private JLabel jLabel_time = null;

	/**
	 * Stays true unless the user confirms the exit; the caller reads it after the constructor
	 * returns.
	 */
	private volatile boolean proceedWithMigration=true;
	
	public boolean isProceedWithMigration() {
		return proceedWithMigration;
	}

	public void setProceedWithMigration(boolean proceedWithMigration) {
		this.proceedWithMigration = proceedWithMigration;
	}

	private final Thread t;

	/**
	 * Seconds elapsed in the countdown. The label shows max minus this value, and the exit button
	 * resets it to 0.
	 */
	private volatile long seconds=0;
	private final long max;

	/**
	 * While this is true the countdown thread keeps refreshing the label but does not advance.
	 */
	private volatile boolean stopCount;

	/**
	 * Index 0 is the migrated-count message, 1 and 2 are the button captions, and 3 is the
	 * countdown message. Entries 0 and 3 each take one {0} argument, so at least four entries are
	 * needed.
	 */
	private final String[] labels;
	public CustomDialog(Frame frame, long seconds, long migratedItems) {
		this(frame, seconds, migratedItems, new String[] { "You migrated {0} items on this pass", "Exit immediately.", "Wait 5 minutes and do another pass.","Will automatically run another pass in {0} seconds"});

	}
	public CustomDialog(Frame frame, long seconds, long migratedItems, String[] labelTexts) {
		super(frame, true);
		labels=labelTexts;
		max = seconds;
		setLocationRelativeTo(null);
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("retain.png")));
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		Box hBox = Box.createVerticalBox();

		jButton_exitNow = new JButton(labels[1]);
		jButton_exitNow.addActionListener(this);

		jButton_anotherPass = new JButton(labels[2]);
		jButton_anotherPass.addActionListener(this);

		setTitle("Pass complete!");
		JLabel jLabel = new JLabel(MessageFormat.format(labels[0],new Object[]{ migratedItems} ));
		jLabel.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel_time = new JLabel(MessageFormat.format(labels[3], new Object[]{max}));

		Container cont = getContentPane();
		cont.setLayout(new BoxLayout(cont, BoxLayout.Y_AXIS));

		cont.add(jLabel);
		cont.add(jLabel_time);
		hBox.add(Box.createGlue());
		hBox.add(Box.createVerticalStrut(5));
		hBox.add(new JSeparator());
		hBox.add(Box.createVerticalStrut(5));

		hBox.add(jButton_exitNow);

		hBox.add(jButton_anotherPass);

		cont.add(hBox);
		pack();

		setLocation(Toolkit.getDefaultToolkit().getScreenSize().width / 2 - this.getWidth() / 2, Toolkit.getDefaultToolkit().getScreenSize().height / 2 - this.getHeight() / 2);

		t = new Thread(this);

		t.start();
		// The dialog is modal, so this call does not return until actionPerformed or run hides it.
		setVisible(true);

		
	}

	public void actionPerformed(ActionEvent e) {

		if (e.getSource() == jButton_exitNow) {
			// Counting pauses and restarts from zero while the confirmation is open. For max 3600,
			// the label shows 3600 again, and counting resumes from there if the user answers No.
			stopCount=true;
			seconds=0;
			int reply = JOptionPane.showConfirmDialog(this, "Do you want to exit now? Migration cannot be resumed, and data can be lost if archive jobs are running.", "Exit Immediately", JOptionPane.YES_NO_OPTION);
			stopCount=false;

			// Answering No returns before the interrupt, which leaves the dialog open and the
			// countdown running.
			if (reply == JOptionPane.YES_OPTION) {
				proceedWithMigration = false;
			} else {return;}
		}
		if (e.getSource() == jButton_anotherPass) {
			proceedWithMigration = true;
		}
		// Stops the countdown thread: its sleep throws, and the loop ends.
		t.interrupt();

		setVisible(false);
	}

	public void run() {
		// Each tick adds one second and shows the remainder. For example, max 15 shows 14, 13 … 0,
		// then the loop ends and the dialog hides itself.
		while (seconds<max) {
			if (!stopCount)
				seconds++;
			
			jLabel_time.setText(MessageFormat.format(labels[3], new Object[] { max - seconds}));
			try {
				Thread.sleep(1000);
			} catch (InterruptedException exc) {
				break;
			}
		}

		
		setVisible(false);
	
	}

	public boolean isOk() {
		return proceedWithMigration;
	}

	/**
	 * Demo run: shows a 15-second dialog for 5233 items, then prints the decision and exits the
	 * JVM.
	 */
	public static void main(String[] args) {
		CustomDialog cd  = new CustomDialog(new JFrame(),15,5233);
		System.out.println(cd.isProceedWithMigration()+"");
		cd=null;
		System.exit(0);
		
	}

	
}
