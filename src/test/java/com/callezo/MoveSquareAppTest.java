/*
 * Tests the drawing board by starting the real app on a fresh Stage before each test, sending
 * synthetic key events to its scene and checking the root's children. Every scene read or write
 * goes through fx, which runs the work on the FX application thread and waits for it, so each
 * assertion sees the state left after the handler has finished. The helpers assume painted squares
 * come first among the children, followed by the square, the colour picker and the button. That is
 * why square() and button() count from the end of the list.
 */
package com.callezo;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Drives the real board: keys go to its scene, results are read off its scene graph.
// The app's size, colour and freeze are static, so each test puts back what it changes.
class MoveSquareAppTest {

    /**
     * Replaced before each test by startApp and closed after it, so no test sees another test's
     * windows.
     */
    private Stage stage;

    @BeforeAll
    static void startToolkit() {
        // Platform.startup may run only once per JVM, hence @BeforeAll.
        Platform.startup(() -> {});
        // Keeps the toolkit alive after closeApp shuts the last window; otherwise later runLater
        // calls would never run.
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void startApp() {
        stage = fx(() -> {
            // A Stage may only be created on the FX thread, so start runs inside fx.
            Stage s = new Stage();
            new MoveSquareApp().start(s);
            return s;
        });
    }

    @AfterEach
    void closeApp() {
        fx(() -> { stage.close(); return null; });
    }

    @Test
    void startShowsTheBoard() {
        assertEquals("Drawing Board", stage.getTitle());
        assertEquals(400, stage.getScene().getWidth());
        assertEquals(400, stage.getScene().getHeight());
        // Before anything is painted there are three children: the square, the picker and the
        // button.
        assertEquals(3, children().size());
        Rectangle square = square();
        assertEquals(Color.RED, square.getFill());
        assertEquals(50, square.getWidth());
        assertEquals(175, square.getX());
        assertEquals(175, square.getY());
        assertTrue(children().get(1) instanceof ColorPicker);
        assertEquals(List.of(0.0, 0.0), List.of(children().get(1).getLayoutX(), children().get(1).getLayoutY()));
        assertEquals("Hotkeys", button().getText());
        assertTrue(button().getLayoutX() > 200 && button().getLayoutY() < 50);
    }

    @Test
    void moveKeysMoveWithoutPainting() {
        double x = square().getX(), y = square().getY();
        press(KeyCode.W);
        press(KeyCode.D);
        press(KeyCode.D);
        press(KeyCode.S);
        press(KeyCode.A);
        press(KeyCode.A);
        press(KeyCode.A);
        // Trace: W moves y by -10, D twice moves x by +20, S moves y by +10, A three times moves x
        // by -30, giving x-10 and y unchanged.
        assertEquals(List.of(x - 10, y), List.of(square().getX(), square().getY()));
        assertEquals(3, children().size());
    }

    @Test
    void paintKeysLeaveASquareWhereTheSquareWas() {
        double x = square().getX(), y = square().getY();
        press(KeyCode.I);
        press(KeyCode.L);
        press(KeyCode.K);
        press(KeyCode.J);
        assertEquals(List.of(x, y), List.of(square().getX(), square().getY()));
        // Each paint key adds one square without moving the live one, so 3 + 4 = 7. Children 0 to
        // 3 are the painted squares in key order, so index 2 is the one from K.
        assertEquals(7, children().size());
        Rectangle third = (Rectangle) children().get(2);
        assertEquals(List.of(x + 10, y - 10, 50.0), List.of(third.getX(), third.getY(), third.getWidth()));
        assertEquals(Color.RED, third.getFill());
    }

    @Test
    void colourKeysColourTheSquareAndThePaint() {
        press(KeyCode.G);
        assertEquals(Color.GREEN, square().getFill());
        press(KeyCode.B);
        press(KeyCode.I);
        assertEquals(Color.BLUE, square().getFill());
        assertEquals(Color.BLUE, ((Rectangle) children().get(0)).getFill());
        press(KeyCode.R);
        assertEquals(Color.RED, square().getFill());
    }

    @Test
    void pickerColoursTheSquareAndThePaint() {
        ColorPicker picker = (ColorPicker) children().get(1);
        fx(() -> {
            picker.setValue(Color.ORANGE);
            picker.fireEvent(new ActionEvent());
            return null;
        });
        assertEquals(Color.ORANGE, square().getFill());
        press(KeyCode.K);
        assertEquals(Color.ORANGE, ((Rectangle) children().get(0)).getFill());
        // Puts the shared colour back to red for later tests.
        press(KeyCode.R);
    }

    @Test
    void sizeKeysGrowAndShrinkTheSquareAndTheMove() {
        double x = square().getX();
        press(KeyCode.EQUALS);
        // EQUALS adds 5, so 50 becomes 55, and the step grows with it: a 55 square moves 11.
        assertEquals(55, square().getWidth());
        press(KeyCode.D);
        assertEquals(x + 11, square().getX());
        for (int i = 0; i < 12; i++) {
            press(KeyCode.MINUS);
        }
        // Twelve MINUS presses from 55 would reach -5, but the width stays at 0. D then moves
        // nothing, so x stays at x+11.
        assertEquals(0, square().getWidth());
        press(KeyCode.D);
        assertEquals(x + 11, square().getX());
        // Ten EQUALS presses bring 0 back to 50, restoring the shared size.
        for (int i = 0; i < 10; i++) {
            press(KeyCode.EQUALS);
        }
        assertEquals(50, square().getWidth());
        assertEquals(3, children().size());
    }

    @Test
    void undoRemovesTheLastPaintedSquare() {
        // Undo with nothing painted leaves the board unchanged.
        press(KeyCode.Z);
        assertEquals(3, children().size());
        press(KeyCode.I);
        press(KeyCode.I);
        Node first = children().get(0);
        Rectangle square = square();
        press(KeyCode.Z);
        // The first painted square and the live square are now the first two children, so Z took
        // away the second painted square.
        assertEquals(List.of(first, square), children().subList(0, 2));
    }

    @Test
    void backspaceRemovesAllPaintedSquares() {
        press(KeyCode.I);
        press(KeyCode.J);
        press(KeyCode.K);
        press(KeyCode.BACK_SPACE);
        assertEquals(3, children().size());
        assertTrue(children().get(1) instanceof ColorPicker);
        assertEquals("Hotkeys", button().getText());
    }

    @Test
    void hideFreezesTheBoardUntilShownAgain() {
        double y = square().getY();
        press(KeyCode.H);
        assertFalse(square().isVisible());
        assertFalse(children().get(1).isVisible());
        assertFalse(button().isVisible());
        press(KeyCode.W);
        press(KeyCode.I);
        // While hidden, neither moving nor painting has any effect.
        assertEquals(y, square().getY());
        assertEquals(3, children().size());
        press(KeyCode.H);
        assertTrue(square().isVisible() && children().get(1).isVisible() && button().isVisible());
        press(KeyCode.W);
        assertEquals(y - 10, square().getY());
    }

    @Test
    void fastModeRepeatsHeldKeysUntilReleased() throws Exception {
        double x = square().getX(), y = square().getY();
        press(KeyCode.M);
        press(KeyCode.D);
        press(KeyCode.S);
        Thread.sleep(200);
        release(KeyCode.D);
        release(KeyCode.S);
        double dx = square().getX() - x;
        // Held keys keep repeating in fast mode, so each axis moves more than one 10 step in 200
        // ms.
        assertTrue(dx > 10 && square().getY() - y > 10, "moved " + dx);
        Thread.sleep(100);
        // After release the square stays put.
        assertEquals(x + dx, square().getX());

        // M again turns fast mode off. A then moves exactly once even though it is never released.
        press(KeyCode.M);
        Thread.sleep(100);
        release(KeyCode.M);
        press(KeyCode.A);
        Thread.sleep(100);
        assertEquals(x + dx - 10, square().getX());
    }

    @Test
    void hotkeysButtonOpensTheShortcutList() throws Exception {
        // Posted without waiting, so a dialog that blocks its caller until closed does not stall
        // the test. The window list is then polled for it.
        Platform.runLater(() -> button().fire());
        Stage dialog = waitFor(() -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage && "Shortcut List".equals(((Stage) w).getTitle()))
                .map(w -> (Stage) w).findFirst().orElse(null));
        assertEquals(Modality.APPLICATION_MODAL, dialog.getModality());
        List<Node> parts = dialog.getScene().getRoot().getChildrenUnmodifiable();
        assertTrue(((TextArea) parts.get(0)).getText().contains("Z = Undo"));
        // The dialog's second child is its close button.
        fx(() -> { ((Button) parts.get(1)).fire(); return null; });
        assertFalse(dialog.isShowing());
    }

    @Test
    void enterExportsTheDrawingToPng(@TempDir Path dir) throws Exception {
        press(KeyCode.G);
        press(KeyCode.I);
        press(KeyCode.R);
        Path file = dir.resolve("board.png");
        // ctrl+a selects the name field's text so that typing replaces it with the full path.
        String out = export("key ctrl+a type " + file, "key Return");
        BufferedImage image = ImageIO.read(file.toFile());
        assertEquals(400, image.getWidth());
        assertEquals(400, image.getHeight());
        // 0xFF008000 is opaque Color.GREEN. This pixel lies inside both the red square and the
        // green painted one, and the live square is drawn above painted ones. Reading green
        // therefore shows the live square is left out of the image.
        assertEquals(0xFF008000, image.getRGB(200, 220));
        // (200,170) lies above both squares and matches the far corner, that is, the background.
        assertEquals(image.getRGB(399, 399), image.getRGB(200, 170));
        assertTrue(out.contains("Exported drawing board to: " + file), out);
        assertTrue(square().isVisible());

        out = export("key Escape");
        assertTrue(out.contains("Save dialog canceled"), out);
        try (var files = Files.list(dir)) {
            // Only the first export wrote a file.
            assertEquals(1, files.count());
        }
    }

    // Presses ENTER, answers the "Save File" dialog with xdotool and returns what the app printed.
    private String export(String... keys) throws Exception {
        // Restored in finally so a failed assertion never leaves stdout redirected.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // Posted without waiting because the save dialog holds the key handler until it is
            // answered.
            Platform.runLater(() -> fire(KeyCode.ENTER, KeyEvent.KEY_PRESSED));
            for (String key : keys) {
                // --sync waits for the window to exist and for focus to land; %1 is the first
                // window found.
                String search = "xdotool search --sync --name \"Save File\" windowfocus --sync %1 ";
                Process p = new ProcessBuilder("sh", "-c", search + key).inheritIO().start();
                assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            }
            // The square is visible again only after the export handler finishes, so this waits
            // for it.
            waitFor(() -> square().isVisible() ? true : null);
        } finally {
            System.setOut(stdout);
        }
        return printed.toString();
    }

    private ObservableList<Node> children() {
        return stage.getScene().getRoot().getChildrenUnmodifiable();
    }

    private Rectangle square() {
        // Third from the end, because painted squares are inserted before it.
        return (Rectangle) children().get(children().size() - 3);
    }

    private Button button() {
        return (Button) children().get(children().size() - 1);
    }

    private void press(KeyCode code) {
        fx(() -> { fire(code, KeyEvent.KEY_PRESSED); return null; });
    }

    private void release(KeyCode code) {
        fx(() -> { fire(code, KeyEvent.KEY_RELEASED); return null; });
    }

    private void fire(KeyCode code, EventType<KeyEvent> type) {
        // Fired straight at the scene with no text and no modifiers, bypassing focus.
        Event.fireEvent(stage.getScene(), new KeyEvent(type, "", "", code, false, false, false, false));
    }

    /**
     * Call only from the test thread; on the FX thread it would wait on itself until the timeout.
     * A thrown exception or a 10 s timeout becomes an AssertionError.
     */
    private static <T> T fx(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        try {
            return future.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls up to 300 times, 50 ms apart, about 15 s in all; null means "not yet".
     */
    private static <T> T waitFor(Callable<T> found) throws Exception {
        for (int i = 0; i < 300; i++) {
            T value = fx(found);
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
