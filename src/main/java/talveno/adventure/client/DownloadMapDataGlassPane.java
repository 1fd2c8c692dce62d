package talveno.adventure.client;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * A frame's glass pane shown while map data is downloaded or an adventure is loaded: a message, a
 * progress bar and, when a cancel action is given, a Cancel button. It blocks the mouse and keys
 * for the window underneath while it is visible.
 */
public class DownloadMapDataGlassPane extends JPanel {
    private static final Color SHADE = new Color(255, 255, 255, 160);
    private final JProgressBar progressBar;
    private final JLabel messageLabel;

    /**
     * With a null onCancel there is no Cancel button.
     */
    public DownloadMapDataGlassPane(String htmlMessage, Runnable onCancel) {
        super(new GridBagLayout());
        setOpaque(false);
        JPanel box = new JPanel(new MigLayout("wrap 1, insets 15", "[center]"));
        box.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        box.add(new JLabel(htmlMessage));
        progressBar = new JProgressBar(0, 100);
        progressBar.setIndeterminate(true);
        box.add(progressBar, "width 220");
        messageLabel = new JLabel(" ");
        box.add(messageLabel);
        if (onCancel != null) {
            JButton cancelButton = new JButton("Cancel");
            cancelButton.addActionListener(e -> onCancel.run());
            box.add(cancelButton);
        }
        add(box);
        // Listening is enough to keep the events from reaching the components underneath.
        addMouseListener(new MouseAdapter() {
        });
        addMouseMotionListener(new MouseAdapter() {
        });
        addKeyListener(new KeyAdapter() {
        });
        setFocusTraversalKeysEnabled(false);
    }

    /**
     * Percent done, 0 to 100. It may be called from any thread.
     */
    public void setProgress(double percent) {
        SwingUtilities.invokeLater(() -> {
            progressBar.setIndeterminate(false);
            progressBar.setValue((int) Math.round(percent));
        });
    }

    public void setMessage(String message) {
        messageLabel.setText(message);
    }

    public void setMessageColour(Color colour) {
        messageLabel.setForeground(colour);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            requestFocusInWindow();
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(SHADE);
        g.fillRect(0, 0, getWidth(), getHeight());
        super.paintComponent(g);
    }
}
