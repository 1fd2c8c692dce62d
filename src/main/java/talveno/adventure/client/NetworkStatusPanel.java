package talveno.adventure.client;

import java.awt.Color;
import java.awt.FlowLayout;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Shows at the right of the menu bar whether the machine has a network connection, that is a
 * network interface other than loopback that is up. It is checked again every few seconds while
 * the panel is shown.
 */
public class NetworkStatusPanel extends JPanel {
    private static final int CHECK_INTERVAL_MILLISECONDS = 10000;
    private static final Color ONLINE_COLOUR = new Color(0, 128, 0);

    private final JLabel statusLabel = new JLabel();
    private final Timer timer = new Timer(CHECK_INTERVAL_MILLISECONDS, e -> updateStatus());

    public NetworkStatusPanel() {
        super(new FlowLayout(FlowLayout.RIGHT, 8, 2));
        add(statusLabel);
        updateStatus();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        timer.start();
    }

    @Override
    public void removeNotify() {
        timer.stop();
        super.removeNotify();
    }

    private void updateStatus() {
        boolean online = isOnline();
        statusLabel.setText(online ? "Online" : "Offline");
        statusLabel.setForeground(online ? ONLINE_COLOUR : Color.RED);
    }

    private static boolean isOnline() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
