/*
 * Runs a JavaFX drawing board where keys move a coloured square and stamp copies of it to paint.
 * The Pane's children always end with the live square, the colour picker and the Hotkeys button,
 * in that order, and every stamp is inserted before them. So index size-3 is the square and size-4
 * is the newest stamp. In normal mode each press goes to keyPress. In fast mode presses are
 * collected in pressedKeys and replayed by a Timeline on every tick, and M swaps between the two
 * sets of key handlers. The static X and Y hold the square's corner, and rebuilt squares and
 * stamps are placed from them.
 */
package com.callezo;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.TextArea;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.imageio.ImageIO;

public class MoveSquareApp extends Application {

    /**
     * Side length of the square and of every stamp. EQUALS and MINUS change it in steps of 5 while
     * MOVE_DISTANCE changes in steps of 1, so 50 and 10 become 55 and 11 after one EQUALS.
     */
    private static int SQUARE_SIZE = 50;
    private static int MOVE_DISTANCE = 10;
    /**
     * Seconds between fast-mode ticks. 0.02 gives 50 ticks a second, so a held D moves the square
     * 50 × 10 = 500 pixels a second at the starting distance.
     */
    private static double REPEAT_INTERVAL = 0.02;
    
    /**
     * The live square. It is replaced by a new Rectangle on size or colour changes, always at
     * child index size-3 of root.
     */
    private Rectangle square;

    private ColorPicker colorPicker;
    private Button button;


    /**
     * Fill for the square and for new stamps, set by the picker and by the R, G and B keys.
     */
    private static Color color = Color.RED;
    /**
     * Top-left corner of the square, kept in step with it by move and paint so that a rebuilt
     * square keeps its place.
     */
    private static double X;
    private static double Y;

    /**
     * While true, every key except H is ignored by both key handlers; H sets it when it hides the
     * controls and clears it when it shows them again.
     */
    private static boolean freeze = false;

    private Stage primaryStage;
    private Pane root;
    private Scene scene;
    private Timeline timeline;
    /**
     * Keys held down in fast mode. Only the key set matters, since every value stored is true.
     * Entries are added and removed by the handlers installed in startFastMode.
     */
    private Map<KeyCode, Boolean> pressedKeys = new HashMap<>();

    private FileChooser fileChooser;


    @Override
    public void start(Stage primaryStage) {
        this.primaryStage = primaryStage;

        // Creates a pane
        root = new Pane();

        // Creates main scene that can be resised
        scene = new Scene(root, 400, 400);

        // Calculates the initial coordinates of the square to be in the centre
        X = (scene.getWidth() - SQUARE_SIZE) / 2;
        // With a 400 by 400 scene and size 50, both coordinates start at (400 - 50) / 2 = 175.
        Y = (scene.getHeight() - SQUARE_SIZE) / 2;

        //Creates a square
        square = new Rectangle(SQUARE_SIZE, SQUARE_SIZE, color);

        //Sets the square to its initial position
        square.setX(X);
        square.setY(Y);

        // Adds the square to the root pane
        root.getChildren().add(square);

        // Set event handler for key press events 
        scene.setOnKeyPressed(event -> keyPress(event.getCode()));

        // Color picker
        colorPicker = new ColorPicker();
        colorPicker.setValue(color);
        // Added after the square and before the button. This order puts the square at index size-3
        // and the picker at size-2, which every index calculation in keyPress, paint and color
        // relies on.
        root.getChildren().add(colorPicker);
        // Choosing a colour recolours the existing square in place and sets the fill used for
        // later stamps.
        colorPicker.setOnAction(event -> {
            color = colorPicker.getValue();
            square.setFill(color);
        });

        // Hotkeys button
        button = new Button("Hotkeys");
        button.setStyle("-fx-background-color: lightgray; -fx-padding: 10px;");
        button.setOnMouseEntered(e -> button.setStyle("-fx-background-color: darkgray; -fx-padding: 10px;"));
        button.setOnMouseExited(e -> button.setStyle("-fx-background-color: lightgray; -fx-padding: 10px;"));
        button.setOnAction(event -> openShortcutList());
        root.getChildren().add(button);

        // Keeps the button 5 pixels from the right edge whenever the window changes size.
        scene.widthProperty().addListener((observable, oldValue, newValue) -> updateButtonPosition(root, button));
        scene.heightProperty().addListener((observable, oldValue, newValue) -> updateButtonPosition(root, button));

        updateButtonPosition(root, button);

        // Overrides the X just computed, using a 68-pixel margin instead. The listeners above
        // restore the 5-pixel rule on the next size change.
        button.setLayoutX(root.getWidth() - button.getWidth() - 68);

        // Moves focus to the board pane so that key events start from it rather than from the
        // picker or the button.
        root.requestFocus();

        // File chooser for exporting function
        fileChooser = new FileChooser();
        fileChooser.setTitle("Save File");
        fileChooser.setInitialFileName("Drawing.png");
        // A filter runs before the scene's key handlers, so ENTER exports in both normal and fast
        // mode. Once consumed, ENTER never reaches keyPress or the fast-mode handler.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                export();
                event.consume(); // Prevents further processing of the ENTER key event
            }
        });

        // Sets the application title and configured scene
        primaryStage.setTitle("Drawing Board");
        primaryStage.setScene(scene);
        primaryStage.show();
    }

    /**
     * Handles a single key press in normal mode. H is checked before freeze so it can always bring
     * the controls back. The switch runs after the toggle, so the H press itself falls through to
     * default.
     */
    private void keyPress(KeyCode keyCode) {
        if(keyCode == KeyCode.H) {
            colorPicker.setVisible(!colorPicker.isVisible());
            button.setVisible(!button.isVisible());
            square.setVisible(!square.isVisible());
            freeze = !freeze;
        }
        if (!freeze) {
            switch (keyCode) {
                case M:
                    startFastMode();
                    break;
                case Z:
                        // Only stamps sit below the last three children, so with more than three
                        // children index size-4 is the newest stamp. For example, 5 children means
                        // index 1 is removed.
                        if(root.getChildren().size() > 3)
                        root.getChildren().remove(root.getChildren().size() - 4);
                    break;
                case BACK_SPACE:
                    // Removes children from the front until only the square, the picker and the
                    // button remain.
                    while(root.getChildren().size() > 3)
                    root.getChildren().remove(0);
                    break;
                case EQUALS:
                    // Rebuilding the square at X, Y and setting it at index size-3 swaps it in
                    // without changing the child order.
                    SQUARE_SIZE += 5;
                    MOVE_DISTANCE += 1;
                    square = new Rectangle(SQUARE_SIZE, SQUARE_SIZE, color);
                    square.setX(X);
                    square.setY(Y);
                    root.getChildren().set(root.getChildren().size() - 3, square);
                    break;
                case MINUS:
                    // The guard stops shrinking at 0. From 50, ten presses reach size 0 and
                    // distance 0; after that the square is still rebuilt, but at the same size.
                    if(SQUARE_SIZE > 0) {
                        SQUARE_SIZE -= 5;
                        MOVE_DISTANCE -= 1;
                    }
                    square = new Rectangle(SQUARE_SIZE, SQUARE_SIZE, color);
                    square.setX(X);
                    square.setY(Y);
                    root.getChildren().set(root.getChildren().size() - 3, square);
                    break;
                case R:
                case G:
                case B:
                    color(keyCode);
                    break;
                case I:
                case K:
                case J:
                case L:
                    paint(keyCode);
                    break;
                case W:
                case S:
                case A:
                case D:
                    move(keyCode);
                break;
                default:
            }
        }
    }

    /**
     * Runs once per Timeline tick and applies every key currently held, so holding W and D
     * together moves the square diagonally on each tick. Keys to drop are collected first and
     * removed after the loop, because removing from a HashMap's key set while iterating it throws
     * ConcurrentModificationException.
     */
    private void keyPressFastMode() {
        Set<KeyCode> keysToRemove = new HashSet<>();

        for (KeyCode keyCode : pressedKeys.keySet()) {
            // H is dropped from pressedKeys after one toggle, so the next tick does not toggle it
            // back while the key is still down.
            if(keyCode == KeyCode.H) {
                keysToRemove.add(keyCode);
                colorPicker.setVisible(!colorPicker.isVisible());
                button.setVisible(!button.isVisible());
                square.setVisible(!square.isVisible());
                freeze = !freeze;
            }
            if (!freeze) {
                switch (keyCode) {
                    // Stopping fast mode halts the Timeline, but this loop still finishes the
                    // other held keys for the current tick.
                    case M:
                        stopFastMode();
                        break;
                    case Z:
                            if(root.getChildren().size() > 3)
                        root.getChildren().remove(root.getChildren().size() - 4);
                        break;
                    case BACK_SPACE:
                        while(root.getChildren().size() > 3)
                        root.getChildren().remove(0);
                        break;
                    case EQUALS:
                        // Applied on every tick while held. At 50 ticks a second, this grows the
                        // square by 250 pixels a second.
                        SQUARE_SIZE += 5;
                        MOVE_DISTANCE += 1;
                        square = new Rectangle(SQUARE_SIZE, SQUARE_SIZE, color);
                        square.setX(X);
                        square.setY(Y);
                        root.getChildren().set(root.getChildren().size() - 3, square);
                        break;
                    case MINUS:
                        if(SQUARE_SIZE > 0) {
                            SQUARE_SIZE -= 5;
                            MOVE_DISTANCE -= 1;
                        }
                        square = new Rectangle(SQUARE_SIZE, SQUARE_SIZE, color);
                        square.setX(X);
                        square.setY(Y);
                        root.getChildren().set(root.getChildren().size() - 3, square);
                        break;
                    case R:
                    case G:
                    case B:
                        color(keyCode);
                        break;
                    case I:
                    case K:
                    case J:
                    case L:
                        paint(keyCode);
                        break;
                    case W:
                    case S:
                    case A:
                    case D:
                        move(keyCode);
                        break;
                    default:
                }
            }
        }

        pressedKeys.keySet().removeAll(keysToRemove);
        keysToRemove.clear();
    }
    

    /**
     * Stops the ticks once the last held key is released. The fast-mode key handlers stay
     * installed, so the next press starts a new Timeline.
     */
    private void keyReleaseFastMode() {
        if (timeline != null) {
            timeline.stop();
            timeline = null;
        }
    }

    /**
     * Swaps the scene's handlers so that presses are recorded instead of handled at once. A key
     * already in pressedKeys is ignored, so repeated press events for a held key add nothing.
     */
    private void startFastMode() {
        scene.setOnKeyPressed(event -> {
        if (!pressedKeys.containsKey(event.getCode())) {
            pressedKeys.put(event.getCode(), true);
            fastMode();
        }
    });

        scene.setOnKeyReleased(event -> {
            if (pressedKeys.containsKey(event.getCode())) {
                pressedKeys.remove(event.getCode());
                if (pressedKeys.isEmpty()) {
                    keyReleaseFastMode();
                }
            }
        });
    }

    /**
     * Creates the repeating Timeline only if none is running. A second key pressed while another
     * is held therefore joins the same ticks instead of starting a second Timeline.
     */
    private void fastMode() {
        if (timeline == null) {
            timeline = new Timeline(new KeyFrame(Duration.seconds(REPEAT_INTERVAL), event -> keyPressFastMode()));
            timeline.setCycleCount(Timeline.INDEFINITE);
            timeline.play();
        }
    }
    

    /**
     * Stops the ticks and puts back the normal single-press handler. The release handler is
     * cleared because normal mode does not track held keys.
     */
    private void stopFastMode() {
        if (timeline != null) {
            timeline.stop();
            timeline = null;
        }
    
        // Set event handlers for key press events to call keyPress(KeyCode keyCode)
        scene.setOnKeyPressed(event -> keyPress(event.getCode()));
    
        scene.setOnKeyReleased(null);
    }

    /**
     * Moves the square by MOVE_DISTANCE and applies the same change to X and Y so they keep
     * matching its position. W and A decrease a coordinate; S and D increase one.
     */
    private void move(KeyCode keyCode) {
        switch (keyCode) {
        case W:
        square.setY(square.getY() - MOVE_DISTANCE);
        Y -= MOVE_DISTANCE;
        break;
        case S:
        square.setY(square.getY() + MOVE_DISTANCE);
        Y += MOVE_DISTANCE;
        break;
        case A:
        square.setX(square.getX() - MOVE_DISTANCE);
        X -= MOVE_DISTANCE;
        break;
        case D:
        square.setX(square.getX() + MOVE_DISTANCE);
        X += MOVE_DISTANCE;
        break;
        }
    }

    /**
     * Stamps a copy at the square's old corner and then moves on, leaving a trail. The stamp uses
     * X and Y before they are updated: with X at 175 and a distance of 10, L stamps at 175 and
     * leaves the square at 185. Inserting at size-3 puts the stamp just below the square and keeps
     * the last three children in place.
     */
    private void paint(KeyCode keyCode) {
        switch (keyCode) {
        case I:
            square.setY(square.getY() - MOVE_DISTANCE);
            Rectangle paintedSquareUp = new Rectangle(SQUARE_SIZE, SQUARE_SIZE, color);
            paintedSquareUp.setX(X);
            paintedSquareUp.setY(Y);
            root.getChildren().add(root.getChildren().size() - 3, paintedSquareUp);
            Y -= MOVE_DISTANCE;
        break;
        case K:
            square.setY(square.getY() + MOVE_DISTANCE);
            Rectangle paintedSquareDown = new Rectangle(SQUARE_SIZE, SQUARE_SIZE, color);
            paintedSquareDown.setX(X);
            paintedSquareDown.setY(Y);
            root.getChildren().add(root.getChildren().size() - 3, paintedSquareDown);
            Y += MOVE_DISTANCE;
        break;
        case J:
            square.setX(square.getX() - MOVE_DISTANCE);
            Rectangle paintedSquareLeft = new Rectangle(SQUARE_SIZE, SQUARE_SIZE, color);
            paintedSquareLeft.setX(X);
            paintedSquareLeft.setY(Y);
            root.getChildren().add(root.getChildren().size() - 3, paintedSquareLeft);
            X -= MOVE_DISTANCE;
        break;
        case L:
            square.setX(square.getX() + MOVE_DISTANCE);
            Rectangle paintedSquareRight = new Rectangle(SQUARE_SIZE, SQUARE_SIZE, color);
            paintedSquareRight.setX(X);
            paintedSquareRight.setY(Y);
            root.getChildren().add(root.getChildren().size() - 3, paintedSquareRight);
            X += MOVE_DISTANCE;
        break;
        }
    }

    /**
     * Sets the fill for later stamps and rebuilds the square in the chosen colour at X, Y,
     * replacing it at index size-3.
     */
    private void color(KeyCode keyCode) {
        switch (keyCode) {
        case R:
        color = Color.RED;
        square = new Rectangle(SQUARE_SIZE, SQUARE_SIZE, Color.RED);
        square.setX(X);
        square.setY(Y);
        root.getChildren().set(root.getChildren().size() - 3, square);
        break;
        case G:
        color = Color.GREEN;
        square = new Rectangle(SQUARE_SIZE, SQUARE_SIZE, Color.GREEN);
        square.setX(X);
        square.setY(Y);
        root.getChildren().set(root.getChildren().size() - 3, square);
        break;
        case B:
        color = Color.BLUE;
        square = new Rectangle(SQUARE_SIZE, SQUARE_SIZE, Color.BLUE);
        square.setX(X);
        square.setY(Y);
        root.getChildren().set(root.getChildren().size() - 3, square);
        break;
        }
    }

    /**
     * Shows the key list in a separate window; showAndWait blocks until that window is closed.
     */
    private void openShortcutList() {
        String shortcutListText = 
            "MOVE SQUARE WITHOUT PAINTING:\n" +
            "W = up                  W\n" +
            "S = down              A S D\n" +
            "A = left\n" +
            "D = right\n" +
            "MOVE SQUARE AND PAINT:\n" +
            "I = up                  I\n" +
            "K = down              J K L\n" +
            "J = left\n" +
            "L = right\n" +
            "CHANGE COLOR:\n" +
            "R = Red\n" +
            "G = Green\n" +
            "B = Blue\n" +
            "Top left color chooser for any other color\n" +
            "CHANGE SIZE:\n" +
            "+ = Increase size\n" +
            "- = Decrease size\n" +
            "DELETE:\n" +
            "BACKSPACE = Remove all\n" +
            "Z = Undo\n" +
            "OTHER:\n" +
            "M = Switch between normal and fast mode\n" +
            "ENTER = Export the drawing";
    
        TextArea textArea = new TextArea(shortcutListText);
        textArea.setEditable(false);
    
        Button closeButton = new Button("Close");
        // Closing the window returns focus to the board pane, so key presses are handled by the
        // main scene again.
        closeButton.setOnAction(event -> {
            Stage stage = (Stage) closeButton.getScene().getWindow();
            stage.close();
            root.requestFocus();
        });
    
        VBox vbox = new VBox(textArea, closeButton);
        vbox.setSpacing(10);
        vbox.setPadding(new Insets(10));
    
        Scene dialogScene = new Scene(vbox);
        Stage dialogStage = new Stage();
        // APPLICATION_MODAL blocks input to the drawing window while the list is open.
        dialogStage.initModality(Modality.APPLICATION_MODAL);
        dialogStage.setScene(dialogScene);
        dialogStage.setTitle("Shortcut List");
        dialogStage.showAndWait();
    }

    /**
     * Right-aligns the button with a 5-pixel margin. With a pane width of 400 and a button width
     * of 80, the button sits at x 315, y 5.
     */
    private void updateButtonPosition(Pane pane, Button button) {
        button.setLayoutX(pane.getWidth() - button.getWidth() - 5);
        button.setLayoutY(5);
    }

    /**
     * Saves the board as a PNG after asking for a file. The picker, the button and the live square
     * are hidden first so the snapshot holds only stamps. Their earlier visibility is restored
     * whether the save succeeds, fails or is cancelled.
     */
    private void export() {
        // Save initial visibility state of hotkey button, color picker and square, and hide them on the exported image
        boolean colorPickerVisibility = colorPicker.isVisible();
        boolean buttonVisibility = button.isVisible();
        boolean squareVisibility = square.isVisible();
    
        colorPicker.setVisible(false);
        button.setVisible(false);
        square.setVisible(false);
    
        // Show the save dialog and get the selected file
        File file = fileChooser.showSaveDialog(null);
    
        // Check if a file was selected
        if (file != null) {
            System.out.println("Selected file: " + file.getAbsolutePath());
    
            // Take a snapshot of the drawing board
            WritableImage image = root.snapshot(new SnapshotParameters(), null);
    
            // Export the drawing board to the selected file
        try {
            // SwingFXUtils converts the JavaFX image to a BufferedImage, which ImageIO writes in
            // PNG format. A write failure is only reported on standard error.
            ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", file);
            System.out.println("Exported drawing board to: " + file);
        } catch (IOException e) {
            System.err.println("Failed to export drawing board: " + e.getMessage());
        }
        } else {
            System.out.println("Save dialog canceled");
        }
    
        // Restore initial visibility state of the hotkey button, the color picker and the square
        colorPicker.setVisible(colorPickerVisibility);
        button.setVisible(buttonVisibility);
        square.setVisible(squareVisibility);
    }

    public static void main(String[] args) {
        // launch starts the JavaFX runtime, which creates an instance of this class and calls
        // start on the JavaFX application thread.
        launch();
    }

    
}
