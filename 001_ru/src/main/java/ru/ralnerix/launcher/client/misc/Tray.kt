/*
 * Puts one launcher icon in the system tray with a Swing popup menu that opens the window or shuts
 * the launcher down. install builds the menu and icon and adds them; a second call, or a call
 * where no tray exists, does nothing. A left click opens the window, and the platform's popup
 * trigger shows the menu. notify shows a message only once an icon is installed.
 */
package ru.ralnerix.launcher.client.misc

import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.imageio.ImageIO
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javafx.application.Platform
import ru.ralnerix.launcher.client.Main

/**
 * The launcher's icon in the system tray, where the system has one: its menu opens the window or
 * ends the launcher.
 */
object Tray {
    private var icon: TrayIcon? = null

    val available: Boolean get() = !java.awt.GraphicsEnvironment.isHeadless() && SystemTray.isSupported()

    fun install(open: () -> Unit) {
        if (icon != null || !available) return
        val menu = JPopupMenu().apply {
            setUI(TrayMenuUI())
            // Swing menu actions run off the JavaFX thread, so opening the window is handed to
            // Platform.runLater.
            add(JMenuItem(LangManager["tray.button.open"]).apply { addActionListener { Platform.runLater(open) } })
            add(JMenuItem(LangManager["tray.button.exit"]).apply { addActionListener { Main.shutdown() } })
        }
        val image = ImageIO.read(Tray::class.java.getResource("/assets/fxml/style/image/icon.png"))
        icon = TrayIcon(image, LangManager["title.launcher"]).apply {
            isImageAutoSize = true
            addMouseListener(object : MouseAdapter() {
                // The popup trigger is the press on X11 and the release on Windows
                override fun mousePressed(e: MouseEvent) {
                    if (e.isPopupTrigger) showMenu(e)
                }

                override fun mouseReleased(e: MouseEvent) {
                    if (e.isPopupTrigger) {
                        showMenu(e)
                    } else if (e.button == MouseEvent.BUTTON1) {
                        Platform.runLater(open)
                    }
                }

                private fun showMenu(e: MouseEvent) {
                    menu.setLocation(e.x, e.y)
                    // The menu is made its own invoker because the tray icon is not a Swing
                    // component it could be anchored to.
                    menu.invoker = menu
                    menu.isVisible = true
                }
            })
        }
        SystemTray.getSystemTray().add(icon)
    }

    fun notify(title: String, text: String) {
        icon?.displayMessage(title, text, TrayIcon.MessageType.INFO)
    }
}
