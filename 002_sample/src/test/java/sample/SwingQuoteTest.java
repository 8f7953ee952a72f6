/*
 * Drives the SwingQuote window end to end against a FeedServer that takes any login. The test
 * starts the application through main, fills the connection and request combo boxes, clicks
 * buttons by their text, and reads the quote table and status labels back. Every access to a Swing
 * component goes through onGui so that it runs on the event dispatch thread. waitFor polls a
 * condition there until the application has reacted to data from the server.
 */
package sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import stubs.FeedServer;

/**
 * SwingQuote as main starts it, against the stand-in server; needs a display (Xvfb).
 */
public class SwingQuoteTest
{
    private JFrame frame;

    /**
     * Runs the call on the event dispatch thread and waits for it. get() returns its result or
     * rethrows its failure wrapped in an ExecutionException.
     */
    private static <T> T onGui(Callable<T> call) throws Exception
    {
        FutureTask<T> task = new FutureTask<T>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception
    {
        // Gives up after 100 polls, 100 ms apart, which is about 10 seconds.
        for (int tries = 0; !onGui(condition); tries++) {
            assertTrue("timed out", tries < 100);
            Thread.sleep(100);
        }
    }

    /**
     * Searches the component tree depth first, so an index passed to find() counts components in
     * that order. The indexes used below therefore depend on the window's layout.
     */
    private <T extends Component> List<T> find(Container parent, Class<T> type, List<T> found)
    {
        for (Component child : parent.getComponents()) {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Container)
                find((Container) child, type, found);
        }
        return found;
    }

    private <T extends Component> T find(Class<T> type, int index)
    {
        return find(frame.getContentPane(), type, new ArrayList<T>()).get(index);
    }

    private void click(final String text) throws Exception
    {
        onGui(new Callable<Void>() {
            public Void call()
            {
                // Clicks every button with this text, not just the first one found.
                for (AbstractButton button : find(frame.getContentPane(), AbstractButton.class, new ArrayList<AbstractButton>()))
                    if (text.equals(button.getText()))
                        button.doClick();
                return null;
            }
        });
    }

    /** The table's rows, each "fid name value icon". */
    private String rows() throws Exception
    {
        return onGui(new Callable<String>() {
            public String call()
            {
                SwingQuoteTable table = find(SwingQuoteTable.class, 0);
                StringBuilder rows = new StringBuilder();
                for (int row = 0; row < table.getRowCount(); row++) {
                    // The icon's description holds its file path, and only the file name after the
                    // last slash is kept.
                    String icon = ((ImageIcon) table.getFidCellAt(row, 0).icon).getDescription();
                    rows.append(table.getFidCellAt(row, 0).fid + " " + table.getValueAt(row, 1) + " "
                        + table.getValueAt(row, 2) + " " + icon.substring(icon.lastIndexOf('/') + 1) + "\n");
                }
                return rows.toString();
            }
        });
    }

    @Test
    public void requestsARecordAndShowsItsUpdates() throws Exception
    {
        final FeedServer server = new FeedServer(0, null);
        server.feed("FDS IBM 12 3=IBM 6=120.50 21=119.75 22=120.45 25=120.55");
        SwingQuote.main(new String[0]);
        waitFor(new Callable<Boolean>() {
            public Boolean call()
            {
                // main() opens the window by itself, so the test finds it among all frames by its
                // title.
                for (Frame each : Frame.getFrames())
                    if (each.isShowing() && each.getTitle().equals("SwingQuote"))
                        frame = (JFrame) each;
                return frame != null;
            }
        });
        onGui(new Callable<Void>() {
            public Void call()
            {
                JTabbedPane tabs = find(JTabbedPane.class, 0);
                // The second tab holds the server combo box, and the server's host:port is chosen
                // there before Connect is clicked.
                tabs.setSelectedIndex(1);
                ((JComboBox) tabs.getSelectedComponent()).setSelectedItem("localhost:" + server.getPort());
                return null;
            }
        });
        click("Connect");
        onGui(new Callable<Void>() {
            public Void call()
            {
                // The third and fourth combo boxes in tree order take the service and the key.
                find(JComboBox.class, 2).setSelectedItem("FDS");
                find(JComboBox.class, 3).setSelectedItem("IBM");
                return null;
            }
        });
        click("Request");
        waitFor(new Callable<Boolean>() {
            public Boolean call()
            {
                // Ten rows are expected: the record's five fields and five calculated ones.
                return find(SwingQuoteTable.class, 0).getRowCount() == 10;
            }
        });
        // PCT_CHANGE is 0.75 / 119.75 * 100 = 0.6263 to four places. Every icon is blank before
        // any update arrives.
        assertEquals("3 NAME IBM blank.gif\n6 LAST 120.50 blank.gif\n21 PREV_CLOSE 119.75 blank.gif\n"
            + "22 BID 120.45 blank.gif\n25 ASK 120.55 blank.gif\n11 NET_CHANGE 0.75 blank.gif\n"
            + "56 PCT_CHANGE 0.6263 blank.gif\n134 MID 120.50 blank.gif\n135 MID_NET_CHANGE 0.75 blank.gif\n"
            + "136 MID_PCT_CHANGE 0.6263 blank.gif\n", rows());

        // These are two separate updates, and the status label counts both.
        server.feed("FDS IBM 6=121.00");
        server.feed("FDS IBM 22=120.55");
        waitFor(new Callable<Boolean>() {
            public Boolean call()
            {
                return find(JLabel.class, 1).getText().equals("Stream OK, NumUpdates: 2");
            }
        });
        // LAST at 121.00 gives NET_CHANGE 1.25 and 1.25 / 119.75 * 100 = 1.0438 percent. BID at
        // 120.55 gives MID 120.55, which is 0.80 above the close, or 0.6681 percent. Fields that
        // neither update touched keep blank.gif.
        assertEquals("3 NAME IBM blank.gif\n6 LAST 121.00 grey.gif\n21 PREV_CLOSE 119.75 blank.gif\n"
            + "22 BID 120.55 green.gif\n25 ASK 120.55 blank.gif\n11 NET_CHANGE 1.25 green.gif\n"
            + "56 PCT_CHANGE 1.0438 green.gif\n134 MID 120.55 green.gif\n135 MID_NET_CHANGE 0.80 green.gif\n"
            + "136 MID_PCT_CHANGE 0.6681 green.gif\n", rows());

        // The first label shows the result of Cancel, and the second label shows the stream
        // status.
        click("Cancel");
        assertEquals("Cancelled subscription", onGui(new Callable<String>() {
            public String call()
            {
                return find(JLabel.class, 0).getText();
            }
        }));

        // With no service left, a request still goes out and the server's error is shown.
        server.feed("DISCONNECT FDS");
        // The server drops FDS and tells its clients, which empties the service combo box.
        waitFor(new Callable<Boolean>() {
            public Boolean call()
            {
                return find(JComboBox.class, 2).getItemCount() == 0;
            }
        });
        click("Request");
        waitFor(new Callable<Boolean>() {
            public Boolean call()
            {
                // The error text ::IBM shows the request went out with an empty service. Code 2 is
                // the server's unknown-record code.
                return find(JLabel.class, 1).getText().equals("Stream Closed: 2 Unknown record ::IBM");
            }
        });
        onGui(new Callable<Void>() {
            public Void call()
            {
                frame.dispose();
                return null;
            }
        });
        // Closing the server also drops the application's connection to it.
        server.close();
    }
}
