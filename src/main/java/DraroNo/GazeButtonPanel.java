/*
 * Extends the VNC button panel with a Gaze Options button whose enabled state follows the panel's
 * connect and disconnect hooks; clicking it opens the viewer's gaze options, and every other
 * action event goes on to the base panel.
 */
package DraroNo;

import TightVnc.ButtonPanel;

import java.awt.Button;
import java.awt.event.ActionEvent;

/**
 *  Panel containing buttons
 */
public class GazeButtonPanel extends ButtonPanel {
    //Variablen
    DraroNoViewer gviewer;

    //Variablen der Button
    Button gazeOptButton;

    private static final long serialVersionUID = 4486786472735149097L;

    // Extension
    public GazeButtonPanel(DraroNoViewer gviewer) {
        super(gviewer);
        this.gviewer = gviewer;

        gazeOptButton = new Button("Gaze Options");
        // The button starts disabled and is enabled only by enableButtons.
        gazeOptButton.setEnabled(false);
        add(gazeOptButton);
        gazeOptButton.addActionListener(this);
    }

    // Extension
    @Override
    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == gazeOptButton) {
            // A null viewer makes the click a no-op instead of throwing.
            if (this.gviewer != null) {
                this.gviewer.ShowGazeOptions();
            }
        } else {
            super.actionPerformed(evt);
        }
    }

    @Override
    public void disableButtonsOnDisconnect() {
        gazeOptButton.setEnabled(false);
        // The gaze button is switched before delegating, so it follows the same state as the
        // inherited buttons.
        super.disableButtonsOnDisconnect();
    }

    @Override
    public void enableButtons() {
        gazeOptButton.setEnabled(true);
        super.enableButtons();
    }
}
