/*
 * Swing popup-menu UI delegate: createUI returns a fresh instance for each component, and paint
 * defers entirely to the basic popup painting.
 */
package ru.ralnerix.launcher.client.misc;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPopupMenuUI;

public class TrayMenuUI extends BasicPopupMenuUI {

    static public ComponentUI createUI(JComponent x) {
        return new TrayMenuUI();
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        super.paint(g, c);
    }
}
