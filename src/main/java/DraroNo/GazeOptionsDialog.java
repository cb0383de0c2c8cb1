/*
 * An AWT dialog that edits the canvas's own name, description and FPS and MPS rates, starts and
 * stops tracking, sets how the gaze map draws, lists the other viewers, and sends text and pokes
 * through the protocol. The fields are filled from the canvas at construction and again after each
 * apply, so they show what the canvas kept rather than what was typed. Button clicks arrive in
 * actionPerformed, and checkbox and choice changes arrive in itemStateChanged. Every click ends by
 * rebuilding the client list.
 */
package DraroNo;

import GD.Data.EEntryType;
import GD.Data.IGazeClient;
import GD.GUI.IGazeCanvas;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

/**
 * The Gaze Options dialog: this viewer's name, description and rates, tracking, how the gaze map
 * draws, the other viewers, and messages and pokes to them.
 */
class GazeOptionsDialog extends Dialog implements ActionListener, ItemListener {

    private static final long serialVersionUID = 1L;

    final IGazeCanvas mCanvas;
    final GazeProto mGazeProto;

    final TextField nameField = new TextField(8);
    final TextField descriptionField = new TextField(30);
    final TextField fpsField = new TextField(3);
    final TextField mpsField = new TextField(3);
    final Button applyButton = new Button("Apply");
    final Button startButton = new Button("Start tracking");
    final Button stopButton = new Button("Stop tracking");
    final Checkbox labelsBox = new Checkbox("Draw labels", true);
    final Checkbox shapesBox = new Checkbox("Draw shapes", true);
    final Choice modeChoice = new Choice();
    final List clientList = new List(5);
    final Button refreshButton = new Button("Refresh");
    final TextField messageField = new TextField(30);
    final Button sendButton = new Button("Send");
    final Button pokeButton = new Button("Poke");
    final Label status = new Label();

    GazeOptionsDialog(Frame owner, IGazeCanvas canvas, GazeProto gazeProto) {
        super(owner, "Gaze Options");
        mCanvas = canvas;
        mGazeProto = gazeProto;

        // Index 0 is Samples and index 1 is Fixations. itemStateChanged maps them to entry types
        // by this order, so reordering or adding items must change it too.
        modeChoice.add("Samples");
        modeChoice.add("Fixations");

        Panel options = new Panel(new GridLayout(0, 1));
        options.add(row(new Label("Name"), nameField, new Label("Description"), descriptionField));
        options.add(row(new Label("FPS"), fpsField, new Label("MPS"), mpsField, applyButton));
        options.add(row(startButton, stopButton));
        options.add(row(labelsBox, shapesBox, modeChoice));
        options.add(row(new Label("Other viewers (id, name, description)"), refreshButton));
        Panel messages = new Panel(new GridLayout(0, 1));
        messages.add(row(messageField, sendButton, pokeButton));
        messages.add(status);
        add(options, BorderLayout.NORTH);
        add(clientList, BorderLayout.CENTER);
        add(messages, BorderLayout.SOUTH);

        // All six buttons share this dialog as listener, and actionPerformed tells them apart by
        // comparing the event source with each field.
        for (Button b : new Button[] {applyButton, startButton, stopButton, refreshButton, sendButton, pokeButton}) {
            b.addActionListener(this);
        }
        labelsBox.addItemListener(this);
        shapesBox.addItemListener(this);
        modeChoice.addItemListener(this);
        // Closing only hides the dialog and does not dispose it, so the viewer can show the same
        // instance again.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                setVisible(false);
            }
        });

        showValues();
        pack();
    }

    /**
     * Lays the given components left to right; each call makes one row of the single-column grid
     * it is added to.
     */
    private static Panel row(Component... components) {
        Panel row = new Panel(new FlowLayout(FlowLayout.LEFT));
        for (Component c : components) {
            row.add(c);
        }
        return row;
    }

    /** Shows the values the canvas keeps. */
    private void showValues() {
        nameField.setText(mCanvas.getName());
        descriptionField.setText(mCanvas.getDescription());
        fpsField.setText(String.valueOf(mCanvas.getFPS()));
        mpsField.setText(String.valueOf(mCanvas.getMPS()));
    }

    void refreshClients() {
        clientList.removeAll();
        // Holds the map's own monitor while iterating, so code that changes the map under that
        // monitor cannot do so mid-loop; the viewer test holds the same lock to delay a register.
        synchronized (mCanvas.Clients()) {
            for (IGazeClient client : mCanvas.Clients().values()) {
                // One line per viewer, with id, name and description separated by three spaces,
                // e.g. "3   alice   looks at the chart".
                clientList.add(client.Id() + "   " + client.getName() + "   " + client.getDescription());
            }
        }
    }

    /** Name and description always; FPS and MPS only when they are numbers. */
    private void apply() {
        // The canvas may not keep what it is given. In the test a 19-character name reads back as
        // its first 8 characters and an MPS of 90 as 25, and showValues at the end puts those kept
        // values back in the fields.
        mCanvas.setName(nameField.getText());
        mCanvas.setDescription(descriptionField.getText());
        // The two numbers are tried independently, so a bad FPS still lets a good MPS through; an
        // empty error clears an earlier status message.
        String error = "";
        try {
            // trim lets surrounding spaces pass. Text such as "fast", or an empty field, throws
            // NumberFormatException and leaves the canvas's FPS unchanged.
            mCanvas.setFPS(Integer.parseInt(fpsField.getText().trim()));
        } catch (NumberFormatException e) {
            error += "FPS is not a number. ";
        }
        try {
            mCanvas.setMPS(Integer.parseInt(mpsField.getText().trim()));
        } catch (NumberFormatException e) {
            error += "MPS is not a number.";
        }
        status.setText(error);
        showValues();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Of these branches only send and poke declare IOException. Their failure is shown in the
        // status line, and the dialog stays open.
        try {
            if (source == applyButton) {
                apply();
            } else if (source == startButton) {
                mCanvas.StartTracking();
            } else if (source == stopButton) {
                mCanvas.StopTracking();
            } else if (source == sendButton) {
                // The field is not cleared after sending, so pressing Send again repeats the same
                // text.
                mGazeProto.WriteTextMsg(messageField.getText());
            } else if (source == pokeButton) {
                mGazeProto.WritePokeMsg();
            }
        } catch (IOException ex) {
            status.setText("Not sent: " + ex.getMessage());
        }
        // Runs after every button, including a failed send, which is why Refresh needs no branch
        // of its own.
        refreshClients();
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // All three settings are pushed on any item change, whichever control fired, so the
        // producer matches the whole dialog.
        mCanvas.MapProducer().setDrawLabels(labelsBox.getState());
        mCanvas.MapProducer().setDrawShapes(shapesBox.getState());
        mCanvas.MapProducer().setDrawMode(
                modeChoice.getSelectedIndex() == 0 ? EEntryType.ET_SAMPLE : EEntryType.ET_FIXATION);
    }
}
