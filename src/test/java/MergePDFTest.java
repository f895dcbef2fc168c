/*
 * Tests three PDF merge programs by building input PDFs in the working directory, opening each
 * program's window on a thread of its own, and then either firing its start button or calling
 * appendPDF on the UI thread. open must run before onUI, field, item2 or assertRefused, since they
 * read the app and shell fields it sets; close then waits for the window thread to end. Helpers
 * write PDFs with one page per text and read merged files back to check page count and page text
 * in order.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.util.PDFTextStripper;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Drives each program's own window: init() runs on a thread of its own, and the test acts on the
 * UI thread through the Display. Surefire runs it in target/work, where the fixed paths are
 * relative folders.
 */
public class MergePDFTest {

	/**
	 * Caps each test, since the polling loops below wait with no limit of their own.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	/**
	 * The program under test, whose public fields are read by reflection; shell and ui are set by
	 * open and used by close.
	 */
	private Object app;
	private Shell shell;
	private Thread ui;

	@Test
	public void mergePDF() throws Exception {
		// Each program's own static folder paths are passed in, so the same checks cover all
		// three.
		merges(new MergePDF(), MergePDF.path_InputPDF1, MergePDF.path_InputPDF2, MergePDF.path_Output);
	}

	@Test
	public void mergePDFmafalda() throws Exception {
		merges(new MergePDFmafalda(), MergePDFmafalda.path_InputPDF1, MergePDFmafalda.path_InputPDF2,
				MergePDFmafalda.path_Output);
	}

	@Test
	public void mergePDFriso() throws Exception {
		merges(new MergePDFriso(), MergePDFriso.path_InputPDF1, MergePDFriso.path_InputPDF2, MergePDFriso.path_Output);
	}

	/**
	 * Input a.pdf pairs one fattura page with two minutaggio pages, so the merged a.pdf must hold
	 * 3 pages, the fattura first; b.pdf gives 1 + 1 = 2.
	 */
	private void merges(Object program, String fatture, String minutaggio, String risultato) throws Exception {
		folders(fatture, minutaggio, risultato);
		pdf(fatture + "/a.pdf", "fattura a");
		pdf(minutaggio + "/a.pdf", "minutaggio a1", "minutaggio a2");
		pdf(fatture + "/b.pdf", "fattura b");
		pdf(minutaggio + "/b.pdf", "minutaggio b");
		// A stale file in the output folder: the listing checked after the merge must hold only
		// a.pdf and b.pdf, so the run has to clear it.
		Files.writeString(new File(risultato, "old.pdf").toPath(), "left from an earlier run");
		open(program);

		onUI(() -> {
			assertEquals("Merge Fatture Minutaggio", shell.getText());
			// The casts follow the window layout: the first child of the shell is the ExpandBar,
			// item 0 holds the start button first, and item 1 holds only labels.
			ExpandBar bar = (ExpandBar) shell.getChildren()[0];
			Button start = (Button) ((Composite) bar.getItem(0).getControl()).getChildren()[0];
			assertEquals("START MERGE", start.getText());
			String usage = Arrays.stream(((Composite) bar.getItem(1).getControl()).getChildren())
					.map(label -> ((Label) label).getText()).reduce("", String::concat);
			assertTrue(usage, usage.contains(fatture) && usage.contains(minutaggio));
			assertFalse(item2().getExpanded());
			// The selection listeners run directly on the UI thread inside this syncExec, and the
			// output checks below run after it returns.
			start.notifyListeners(SWT.Selection, new Event());
			return null;
		});

		assertArrayEquals(new String[] { "a.pdf", "b.pdf" }, sorted(risultato));
		assertText(risultato + "/a.pdf", 3, "fattura a", "minutaggio a1", "minutaggio a2");
		assertText(risultato + "/b.pdf", 2, "fattura b", "minutaggio b");
		assertEquals("Elaborati/Creati: 2 con successo, directory output = " + risultato,
				onUI(() -> ((Label) field("risultato")).getText()));
		// A successful merge expands item2, while every refusal in refusesBadInput leaves it
		// collapsed.
		assertTrue(onUI(() -> item2().getExpanded()));
	}

	@Test
	public void refusesBadInput() throws Exception {
		String fatture = MergePDF.path_InputPDF1, minutaggio = MergePDF.path_InputPDF2, risultato = MergePDF.path_Output;
		// With no paths this only empties the working directory, so the first check finds the
		// fatture folder missing.
		folders();
		MergePDF merge = new MergePDF();
		open(merge);

		assertRefused(merge, "Manca la seguente directory: " + fatture);

		folders(fatture, minutaggio, risultato);
		pdf(fatture + "/a.pdf", "fattura a");
		pdf(fatture + "/b.pdf", "fattura b");
		pdf(minutaggio + "/a.pdf", "minutaggio a");
		assertRefused(merge, "Le DIRECTORY di input PDF contengono un numero diverso di FILE. "
				+ "File contenuti in directory 1 = 2 file contenuti in directory2 = 1");

		// Counts are now 2 and 2, but the sorted names differ at the second place, b.pdf against
		// c.pdf.
		pdf(minutaggio + "/c.pdf", "minutaggio c");
		assertRefused(merge, "Trovata discordanza nei nomi dei file dopo aver fatto ordinamento. Punto di interruzione: "
				+ "nome file directory input1: b.pdf nome del file directory input2: c.pdf");
		// Nothing is written on a name mismatch, not even the matching a.pdf pair.
		assertEquals(0, sorted(risultato).length);

		new File(minutaggio, "c.pdf").delete();
		// b.pdf now holds plain text that cannot be read as a PDF; a.pdf sorts first and merges,
		// so the output holds a.pdf alone.
		Files.writeString(new File(minutaggio, "b.pdf").toPath(), "not a pdf");
		assertRefused(merge, "Errore grave durante il merge dei seguenti file : "
				+ "nome file directory input1: b.pdf nome del file directory input2: b.pdf");
		assertArrayEquals(new String[] { "a.pdf" }, sorted(risultato));
		assertFalse(onUI(() -> item2().getExpanded()));
	}

	/** Runs appendPDF on the UI thread, reads the modal box's message, and closes it with Return. */
	private void assertRefused(MergePDF merge, String message) throws Exception {
		// Cleared so the wait loop below sees only the message from this call.
		MergePDF.messaggio.setMessage("");
		AtomicReference<Boolean> result = new AtomicReference<>();
		Display display = shell.getDisplay();
		// asyncExec keeps the test thread free: appendPDF does not return until the box is closed,
		// so this thread reads the message and sends the keys.
		display.asyncExec(() -> result.set(merge.appendPDF()));
		// Stops once a message is set, or once appendPDF has returned without one, in which case
		// the next assertion fails.
		while (MergePDF.messaggio.getMessage().isEmpty() && result.get() == null)
			Thread.sleep(20);
		assertEquals(message, MergePDF.messaggio.getMessage());
		// Posts a Return press and release each second until appendPDF returns; the pauses give
		// the box time to open and take key input.
		while (result.get() == null) {
			Thread.sleep(500);
			for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
				Event key = new Event();
				key.type = type;
				key.keyCode = SWT.CR;
				display.post(key);
			}
			Thread.sleep(500);
		}
		assertFalse(result.get());
	}

	private void open(Object program) throws Exception {
		app = program;
		ui = new Thread(() -> {
			try {
				// Called by reflection because the three programs share no type; init is expected
				// to run the event loop until the shell is closed.
				program.getClass().getMethod("init").invoke(program);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
		// A daemon thread, so a window that never closes cannot keep the JVM alive.
		ui.setDaemon(true);
		ui.start();
		// Polls until init has created and published its shell.
		while ((shell = (Shell) field("shell")) == null)
			Thread.sleep(20);
		// Without a window manager keys go to the window under the pointer: put it where the
		// message box opens, centred on the shell.
		onUI(() -> {
			Rectangle bounds = shell.getBounds();
			Event move = new Event();
			move.type = SWT.MouseMove;
			move.x = bounds.x + bounds.width / 2;
			move.y = bounds.y + bounds.height / 2;
			return shell.getDisplay().post(move);
		});
	}

	@After
	public void close() throws Exception {
		if (shell != null) {
			// close has to be posted to the UI thread; join then waits for init to return.
			shell.getDisplay().asyncExec(shell::close);
			ui.join();
		}
	}

	private ExpandItem item2() throws ReflectiveOperationException {
		return (ExpandItem) field("item2");
	}

	/** Reads a public field of the program under test: the three classes share no type. */
	private Object field(String name) throws ReflectiveOperationException {
		return app.getClass().getField(name).get(app);
	}

	/**
	 * syncExec blocks until the task has run; a failed assertion comes back as an Error and is
	 * rethrown unchanged so JUnit reports it as such.
	 */
	private <T> T onUI(Callable<T> action) throws Exception {
		FutureTask<T> task = new FutureTask<>(action);
		shell.getDisplay().syncExec(task);
		try {
			return task.get();
		} catch (ExecutionException e) {
			if (e.getCause() instanceof Error)
				throw (Error) e.getCause();
			throw (Exception) e.getCause();
		}
	}

	/** Empties the working directory, then makes the given folders. */
	private static void folders(String... paths) throws Exception {
		for (File old : new File(".").listFiles())
			delete(old);
		for (String path : paths)
			new File(path).mkdirs();
	}

	/**
	 * Children are deleted first, since File.delete leaves a non-empty folder in place; listFiles
	 * gives null for a plain file.
	 */
	private static void delete(File file) {
		File[] inside = file.listFiles();
		if (inside != null)
			for (File f : inside)
				delete(f);
		file.delete();
	}

	private static String[] sorted(String folder) {
		// The folder must exist, since File.list gives null for a missing one.
		String[] names = new File(folder).list();
		Arrays.sort(names);
		return names;
	}

	/** Writes a PDF with one page per line of text. */
	private static void pdf(String path, String... pages) throws Exception {
		try (PDDocument doc = new PDDocument()) {
			for (String text : pages) {
				PDPage page = new PDPage();
				doc.addPage(page);
				// Each page gets its own content stream, closed before the next page is added.
				PDPageContentStream content = new PDPageContentStream(doc, page);
				content.beginText();
				content.setFont(PDType1Font.HELVETICA, 12);
				content.moveTextPositionByAmount(50, 700);
				content.drawString(text);
				content.endText();
				content.close();
			}
			doc.save(path);
		}
	}

	private static void assertText(String path, int pages, String... inOrder) throws Exception {
		try (PDDocument doc = PDDocument.load(path)) {
			assertEquals(pages, doc.getNumberOfPages());
			// The stripper ends each page's text with a newline, so for a.pdf the expected text is
			// "fattura a\nminutaggio a1\nminutaggio a2\n".
			assertEquals(String.join("\n", inOrder) + "\n", new PDFTextStripper().getText(doc));
		}
	}
}
