/*
 * Builds and shows a fixed-size window that renders localized HTML text from Controller.bundle and
 * opens clicked links in the system browser. All setup runs in the constructor, so creating an
 * instance shows the window at once, and closing it disposes only this frame.
 */
package NKC;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;

public class About extends JFrame{

	public About(){
		initUI();
	}
	private void initUI() {

		this.setTitle(Controller.bundle.getString("ABOUT_TITLE"));
		this.setLayout(new BorderLayout());
		this.setBackground(Color.GRAY);

		// The path is relative, so it is resolved against the process's working directory.
		ImageIcon IconImg = new ImageIcon("images/icon.png");		
		this.setIconImage(IconImg.getImage());

		JEditorPane aboutText = new JEditorPane();
		aboutText.setContentType("text/html");
		aboutText.setText(Controller.bundle.getString("ABOUT_TEXT"));
		aboutText.setEditable(false);
		aboutText.setOpaque(true);
		// Only ACTIVATED events open a page, so hovering over a link does nothing.
		aboutText.addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				openWebpage(e.getURL().toString());
			}
		});

		JScrollPane scrollPane = new JScrollPane(aboutText);
		scrollPane.setBorder(null);
		this.add(scrollPane, BorderLayout.CENTER);
		this.setSize(400, 400);
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.setLocationRelativeTo(null);
		this.setResizable(false);
		this.setVisible(true);
	}
	private void openWebpage(String url) {
		try {
			// A malformed URL or a failed browser launch is caught, and the click then does
			// nothing.
			Desktop.getDesktop().browse(new URI(url));
		} catch (IOException | URISyntaxException e) {
		}
	}
}
