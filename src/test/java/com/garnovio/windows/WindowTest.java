package com.garnovio.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The window jobs, walked in order on the window that GarnoVioWindows.main opens. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WindowTest {
    /**
     * This is the text the APDU field starts with and the 填入 PPSE button restores; the console
     * test finds the field by it.
     */
    private static final String PPSE_SELECT = "00A404000E325041592E5359532E444446303100";
    private static Frame frame;
    private static JComboBox<?> readers;
    private static JTextArea summary;
    private static JTextArea log;
    /**
     * Kept static so the card inserted in one test survives into later ones, and so AfterAll can
     * remove it if the sequence stopped early.
     */
    private static Process card;

    @BeforeAll
    static void openTheWindow() throws Exception {
        GarnoVioWindows.main(new String[0]);
        // The assignment inside the check keeps the first showing frame as soon as one appears.
        await("the window", () -> (frame = showingFrame()) != null);
        readers = find(frame, JComboBox.class, box -> true);
        // The text areas are told apart by their starting text, so these lookups must run before
        // any read changes them.
        summary = find(frame, JTextArea.class, area -> area.getText().startsWith("连接读卡器并放上卡片后"));
        log = find(frame, JTextArea.class, area -> area.getText().startsWith("只读限制"));
    }

    @AfterAll
    static void takeTheCardAway() throws Exception {
        // The card is removed here only if its process is still running, which happens when a
        // failure stopped the sequence before takingTheCardAwayDisconnects.
        if (card != null && card.isAlive()) {
            StandIns.removeCard(card, 1);
        }
    }

    @Test
    @Order(6)
    void readersAreListedAndRefreshSelectsTheOneWithTheCard() throws Exception {
        // The readers may be listed after the window shows, so their count is awaited. Index 0 is
        // selected before any card is present.
        await("both readers listed", () -> readers.getItemCount() == 2);
        assertEquals(0, (int) onEdt(readers::getSelectedIndex));
        card = StandIns.insertCard("stubs/card.txt", 1);
        click("刷新");
        // Refresh must move the selection to slot 1, the only reader reporting a card.
        await("the reader holding the card selected", () -> readers.getSelectedIndex() == 1
                && ((PcscService.TerminalInfo) readers.getSelectedItem()).cardPresent());
    }

    @Test
    @Order(7)
    void connectShowsTheAtrAndDisconnectClosesIt() throws Exception {
        click("连接");
        // The ATR is the one the virtual card answers with. The connect button reads 断开 while
        // connected and 连接 after, so its text doubles as the connection state.
        await("connected", () -> label("ATR：").getText().equals("ATR：3B80800101")
                && label("协议：").getText().equals("协议：T=1"));
        click("断开");
        await("disconnected", () -> label("ATR：").getText().equals("ATR：-") && button("连接") != null);
    }

    @Test
    @Order(8)
    void readFillsTheApplicationsAndEachShowsItsOwnSummary() throws Exception {
        click("连接");
        await("connected", () -> button("断开") != null);
        click("读取卡片");
        JList<?> apps = find(frame, JList.class, list -> true);
        // The first application is selected automatically once the list fills.
        await("two applications", () -> apps.getModel().getSize() == 2 && apps.getSelectedIndex() == 0);
        String union = onEdt(summary::getText);
        assertTrue(union.startsWith("应用：UnionPay Debit\n卡组织：中国银联\nAID：A000000333010101\n卡号：621700 **** 1234\n"), union);
        assertTrue(union.contains("电子现金余额：123.45 CNY\nAIP：7C00\nAFL：0801010010010200\n读取记录：3 条"), union);
        // The selection is set in one EDT call, and reading the summary in a second EDT call sees
        // the listener's update.
        onEdt(() -> { apps.setSelectedIndex(1); return null; });
        String visa = onEdt(summary::getText);
        assertTrue(visa.startsWith("应用：VISA CREDIT\n卡组织：Visa\nAID：A0000000031010\n卡号：476173 **** 0119\n有效期：2029-12-31\n"), visa);
    }

    @Test
    @Order(9)
    void theConsoleSendsReadsRefusesWritesAndClears() throws Exception {
        // The field is found by its starting PPSE text, before any typing changes it.
        JTextField apdu = find(frame, JTextField.class, field -> field.getText().equals(PPSE_SELECT));
        type(apdu, "00A4040007A000000003101000");
        click("发送 APDU");
        await("the SELECT answered", () -> log.getText().contains("> 00A4040007A000000003101000\n< 6F1B8407A0000000031010")
                && log.getText().contains("SW=9000 成功"));
        type(apdu, "00D6000001FF");
        click("发送 APDU");
        // The refused write shows up in the log as a failure line, and the test carries on.
        await("the write refused", () -> log.getText().contains("< 失败：只读限制：INS D6 被拒绝"));
        click("填入 PPSE");
        assertEquals(PPSE_SELECT, onEdt(apdu::getText));
        click("清空日志");
        assertEquals("", onEdt(log::getText));
    }

    @Test
    @Order(10)
    void takingTheCardAwayDisconnects() throws Exception {
        StandIns.removeCard(card, 1);
        // There is no click here: removing the card alone must reset the summary, the button and
        // the ATR label.
        await("disconnected", () -> summary.getText().startsWith("卡片已离开读卡器")
                && button("连接") != null && label("ATR：").getText().equals("ATR：-"));
    }

    @Test
    @Order(11)
    void thePhoneBridgeDialogShowsTheTappedCard(@TempDir Path folder) throws Exception {
        // A free port and a fresh temporary tap file are used on each run.
        int port = StandIns.freePort();
        Path tap = folder.resolve("tap.txt");
        Process bridge = StandIns.startBridge(port, "ABCD2345", tap);
        try {
            click("手机读卡");
            await("the dialog", () -> dialog() != null);
            JDialog dialog = dialog();
            JTextField host = find(dialog, JTextField.class, field -> field.getToolTipText() != null
                    && field.getToolTipText().startsWith("手机页面显示的地址"));
            // The port field is found by its default text 8848, and the host and code fields by
            // their tooltips.
            JTextField portField = find(dialog, JTextField.class, field -> field.getText().equals("8848"));
            JTextField code = find(dialog, JTextField.class, field -> "手机页面显示的 8 位配对码".equals(field.getToolTipText()));
            JTextArea result = find(dialog, JTextArea.class, area -> area.getText().startsWith("尚未读取"));
            JLabel status = find(dialog, JLabel.class, label -> "填写手机页面上的连接信息".equals(label.getText()));
            // The quotes and the line break in this text must arrive unchanged in the result area,
            // the main summary and the clipboard.
            String text = "卡号：3104 **** 5678\n余额：12.00 \"元\"";
            // The tap file holds the title on its first line and the text after it. The status
            // line expects the title, and both areas expect the text.
            Files.writeString(tap, "交通卡\n" + text + "\n");
            type(host, "127.0.0.1");
            type(portField, String.valueOf(port));
            // Typed in lower case, the code must still match the bridge's ABCD2345.
            type(code, "abcd2345");
            click(dialog, "等待手机贴卡");
            await("the tapped card", () -> status.getText().equals("读取完成 · 交通卡"));
            assertEquals(text, onEdt(result::getText));
            assertEquals(text, onEdt(summary::getText));
            click(dialog, "复制结果");
            assertEquals(text, onEdt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor)));
            // With the bridge running, a wrong code gives its own message. A blank host is
            // reported before any request.
            type(code, "WXYZ2345");
            click(dialog, "等待手机贴卡");
            await("the wrong code refused", () -> status.getText().equals("配对码不正确，请对照手机页面重新输入"));
            type(host, " ");
            click(dialog, "等待手机贴卡");
            await("the empty field named", () -> status.getText().equals("请填写手机地址与配对码"));
            click(dialog, "关闭");
        } finally {
            // The bridge is stopped even when an assertion fails.
            bridge.destroy();
        }
    }

    // ------------------------------------------------------------------ helpers

    private static JDialog dialog() {
        // The dialog is matched by its title, and only while it is showing.
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog dialog && dialog.isShowing() && dialog.getTitle().equals("手机读卡（开发版）")) {
                return dialog;
            }
        }
        return null;
    }

    private static Frame showingFrame() {
        for (Frame candidate : Frame.getFrames()) {
            if (candidate.isShowing()) {
                return candidate;
            }
        }
        return null;
    }

    private static <T> T onEdt(Callable<T> call) throws Exception {
        // invokeAndWait throws when called on the EDT itself, so there the call runs directly.
        if (SwingUtilities.isEventDispatchThread()) {
            return call.call();
        }
        AtomicReference<T> value = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        // Any exception is captured and rethrown on the caller's thread, so the test fails with
        // the original exception.
        SwingUtilities.invokeAndWait(() -> {
            try {
                value.set(call.call());
            } catch (Exception exception) {
                failure.set(exception);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return value.get();
    }

    private interface Check {
        boolean holds() throws Exception;
    }

    private static void await(String what, Check check) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        // Each check runs on the EDT, polling every 100 ms for up to 30 seconds, after which an
        // AssertionError names what was awaited.
        while (!onEdt(check::holds)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) throws Exception {
        return onEdt(() -> {
            // The search is breadth-first over the component tree, starting from the root's
            // children, so the root itself is never matched. It returns the first match in that
            // order, or null.
            List<Component> queue = new ArrayList<>(List.of(root.getComponents()));
            while (!queue.isEmpty()) {
                Component component = queue.remove(0);
                if (type.isInstance(component) && match.test(type.cast(component))) {
                    return type.cast(component);
                }
                if (component instanceof Container container) {
                    queue.addAll(List.of(container.getComponents()));
                }
            }
            return null;
        });
    }

    private static AbstractButton button(Container root, String text) throws Exception {
        return find(root, AbstractButton.class, button -> text.equals(button.getText()));
    }

    private static AbstractButton button(String text) throws Exception {
        return button(frame, text);
    }

    private static JLabel label(String prefix) throws Exception {
        // Labels with null text are skipped, since startsWith needs a string.
        return find(frame, JLabel.class, label -> label.getText() != null && label.getText().startsWith(prefix));
    }

    /** Clicks the enabled button with that text, waiting for it to become enabled. */
    private static void click(Window window, String text) throws Exception {
        AtomicReference<AbstractButton> target = new AtomicReference<>();
        // The button is looked up again on every poll, so one that appears or becomes enabled
        // later is still found.
        await(text + " enabled", () -> {
            target.set(button(window, text));
            return target.get() != null && target.get().isEnabled();
        });
        // The click is queued first. The empty onEdt call then waits until the EDT has run it,
        // because events run in order. Anything the click starts after that is left for await to
        // check.
        SwingUtilities.invokeLater(target.get()::doClick);
        onEdt(() -> null);
    }

    private static void click(String text) throws Exception {
        click(frame, text);
    }

    private static void type(JTextComponent field, String text) throws Exception {
        onEdt(() -> {
            // setText replaces the whole text at once; no key events are sent.
            field.setText(text);
            return null;
        });
    }
}
