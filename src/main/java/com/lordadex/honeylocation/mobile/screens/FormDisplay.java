package com.lordadex.honeylocation.mobile.screens;

import com.lordadex.honeylocation.mobile.LocationStore;
import com.lordadex.honeylocation.mobile.ResourceStore;
import com.lordadex.honeylocation.mobile.request.StringPair;
import com.lordadex.honeylocation.mobile.screen.AnimatedCanvas;
import com.lordadex.honeylocation.mobile.screen.OptionsForm;
import com.lordadex.honeylocation.mobile.sync.ServiceTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wait screen of a service task: runs the task off the UI thread, then
 * shows the task's message over its next screen, or the next screen itself.
 */
public final class FormDisplay extends BaseCanvas implements CommandListener {
    private final ServiceTask task;
    private final ImageAnimator animator;
    private final int colorIndex;
    private Command yesCommand;
    private Command noCommand;

    public FormDisplay(ServiceTask task) {
        // The screen that the task holds at this point is the parent; Yes in the cancel alert
        // returns there.
        super(task.getMidlet(), task.getScreen());
        this.task = task;
        this.colorIndex = LocationStore.getInstance().loadConfInt(3).intValue();
        // The animator starts its own thread at once and calls updateContent on this canvas.
        this.animator = new ImageAnimator("/wait", 5, 300, 1.0, this);
        setTrackLength(getHeight());
        updateContent();
        startRefresh(getLineHeight(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM)));

        // The task runs on its own thread so the UI thread stays free for keys and the cancel
        // alert. It is started only after the first frame has been built.
        Thread thread = new Thread(this.new TaskRunner());
        thread.start();
        repaint();
    }

    /**
     * Asks whether to cancel the request when a key is pressed.
     */
    public final void keyPressed(int keyCode) {
        InputTimeout timeout = InputTimeout.getInstance();
        if (!timeout.isKeyIdle())
            return;
        timeout.markKeyPressed();

        ResourceStore rs = ResourceStore.getInstance();
        Alert alert = new Alert(rs.getText(53));
        alert.setType(AlertType.CONFIRMATION);
        alert.setTimeout(Alert.FOREVER);
        alert.setString(rs.getText(54));
        // New commands are made on each press; commandAction compares against these latest
        // instances.
        this.yesCommand = new Command(rs.getText(55), Command.OK, 1);
        this.noCommand = new Command(rs.getText(56), Command.CANCEL, 2);
        alert.addCommand(this.yesCommand);
        alert.addCommand(this.noCommand);
        alert.setCommandListener(this);
        getMidlet().getDisplay().setCurrent(alert);
    }

    public final void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        InputTimeout.getInstance().clearKey();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.yesCommand) {
            this.task.cancel();
            getMidlet().getDisplay().setCurrent(getParentScreen());
        } else if (command == this.noCommand) {
            // No returns to the wait screen and leaves the task running.
            getMidlet().getDisplay().setCurrent(this);
        }
    }

    public final void updateContent() {
        int width = getWidth();
        int height = getHeight();
        // The box is 4/5 of the screen and centred: 240x320 gives a 192x256 box at (24, 32).
        int boxWidth = width * 4 / 5;
        int boxHeight = height * 4 / 5;
        int x = (width - boxWidth) / 2;
        int y = (height - boxHeight) / 2 - getScrollPosition();

        Image buffer = Image.createImage(width, height);
        Graphics g = buffer.getGraphics();
        g.setColor(OptionsForm.tintColors[this.colorIndex]);
        g.fillRect(0, 0, width, height);
        // The content size is the box height, so the check below compares the box with the screen.
        setContentSize(boxHeight);
        g.setColor(OptionsForm.swatchColors[this.colorIndex]);
        g.fillRect(x, y, boxWidth, boxHeight);

        g.setColor(0);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.drawString(ResourceStore.getInstance().getText(29), x + boxWidth / 2, y + 2,
                Graphics.HCENTER | Graphics.TOP);
        Font small = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(small);
        if (this.task.getLabel() != null)
            g.drawString(this.task.getLabel(), x + 2, y + boxHeight - small.getHeight() - 2,
                    Graphics.LEFT | Graphics.TOP);

        // the animator is null while it is being created
        Image frame = this.animator == null ? null : this.animator.getCurrentFrame();
        if (frame != null)
            g.drawImage(frame, x + (boxWidth - frame.getWidth()) / 2,
                    y + (boxHeight - frame.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);

        // With nothing to scroll the timed refresh stops; the animator thread keeps redrawing.
        if (getContentSize() > height) {
            setScrolling(true);
        } else {
            setScrolling(false);
            stopRefresh();
        }
        setBuffer(buffer);
    }

    /**
     * Runs the task, then leaves the wait screen even if the task failed.
     */
    private final class TaskRunner implements Runnable {
        public final void run() {
            try {
                // The task gets this screen and the animator before it runs.
                task.attach(FormDisplay.this, animator);
                task.run();
            } finally {
                // The finally block also runs when the task throws. Only a task still marked
                // running is stopped and has its message or next screen shown.
                if (task.isRunning()) {
                    task.stop();
                    Displayable next = task.getScreen();
                    StringPair message = task.getCallback();
                    if (message != null) {
                        // The message screen is shown over next, which follows it.
                        getMidlet().showMessageScreen(message, next);
                    } else {
                        getMidlet().getDisplay().setCurrent(next);
                    }
                    // The next screen is redrawn after the switch so it does not show a stale
                    // buffer.
                    if (next instanceof BaseCanvas) {
                        ((BaseCanvas) next).updateContent();
                    } else if (next instanceof AnimatedCanvas) {
                        ((AnimatedCanvas) next).update();
                        ((AnimatedCanvas) next).repaint();
                    }
                }
            }
        }
    }
}
