/*
 * Stand-in for the TightVNC viewer's button panel (outside code, not served by any registry):
 * only the Disconnect button.
 */
package TightVnc;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ButtonPanel extends Panel implements ActionListener {

    protected VncViewer viewer;
    protected Button disconnectButton;

    public ButtonPanel(VncViewer v) {
        viewer = v;
        setLayout(new FlowLayout(FlowLayout.LEFT));
        disconnectButton = new Button("Disconnect");
        disconnectButton.setEnabled(false);
        add(disconnectButton);
        disconnectButton.addActionListener(this);
    }

    /**
     * Enables only Disconnect here; TightVNC's panel enables its other buttons too.
     */
    public void enableButtons() {
        disconnectButton.setEnabled(true);
    }

    public void disableButtonsOnDisconnect() {
        disconnectButton.setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == disconnectButton) {
            viewer.disconnect();
        }
    }
}
