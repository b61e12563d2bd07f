package com.dalrivio.astropixelprocessor;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

// removes the oldest 1000 lines once the console holds more than its maximum line count
class ConsoleTrimmer implements DocumentListener {

    /**
     * Scratch values that each event overwrites, so nothing carries over from one call to the
     * next.
     */
    int lineCount;
    int lineStart;
    int lineEnd;

    final ConsolePanel panel;

    ConsoleTrimmer(ConsolePanel panel) {
        this.panel = panel;
    }

    @Override
    public void insertUpdate(DocumentEvent event) {
        lineCount = panel.outputArea.getLineCount();
        if (lineCount > panel.maxLines) {
            try {
                lineStart = panel.outputArea.getLineStartOffset(0);
                // Line indexes start at zero, so 999 is the thousandth line. With fewer than 1000
                // lines this throws BadLocationException, the empty catch swallows it and nothing
                // is trimmed.
                lineEnd = panel.outputArea.getLineEndOffset(999);
                ConsolePanel.removeBlock(lineStart, lineEnd);
            } catch (BadLocationException e) {
            }
        }
    }

    @Override
    public void removeUpdate(DocumentEvent event) {
        // Same check as insertUpdate, so removals can trigger a trim as well.
        lineCount = panel.outputArea.getLineCount();
        if (lineCount > panel.maxLines) {
            try {
                lineStart = panel.outputArea.getLineStartOffset(0);
                lineEnd = panel.outputArea.getLineEndOffset(999);
                ConsolePanel.removeBlock(lineStart, lineEnd);
            } catch (BadLocationException e) {
            }
        }
    }

    @Override
    public void changedUpdate(DocumentEvent event) {
        // Attribute changes run the same check.
        lineCount = panel.outputArea.getLineCount();
        if (lineCount > panel.maxLines) {
            try {
                lineStart = panel.outputArea.getLineStartOffset(0);
                lineEnd = panel.outputArea.getLineEndOffset(999);
                ConsolePanel.removeBlock(lineStart, lineEnd);
            } catch (BadLocationException e) {
            }
        }
    }
}
