/*
 * Opens an SWT window with a start button that pairs files by name across two fixed input
 * directories and merges each pair into one PDF in the output directory. init builds three expand
 * items, keeps the result label, its item and the shell in fields, and creates the static message
 * box before running the event loop. appendPDF, triggered by the button, needs those fields. It
 * checks that the directories exist, clears the output, checks that both sorted listings match in
 * count and names, and only then merges. Each error opens the message box and returns false; after
 * the last merge it shows the count and expands the result panel.
 */
import java.io.File;
import java.util.Arrays;

import org.apache.pdfbox.util.PDFMergerUtility;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class MergePDFmafalda implements SelectionListener {

	/**
	 * appendPDF gives each output file in path_Output the name of its file in this directory.
	 */
	final static String path_InputPDF1 = "X:\\CLIENTEB\\fatturepdf\\fatture\\";
	final static String path_InputPDF2 = "X:\\CLIENTEB\\fatturepdf\\minutaggio\\";
	final static String path_Output = "X:\\CLIENTEB\\fatturepdf\\risultato\\";
	
	/**
	 * A single static box shared by all error paths and given its title and text right before each
	 * open(); it exists only after init has run.
	 */
	static MessageBox messaggio = null;
	int fileElaborati = 0;
	
	public ExpandItem item2 = null;
	public Label risultato = null;
	public Shell shell = null;
	
	public static void main(String[] args) {
	  new MergePDFmafalda().init();	
	}

	public void init() {
		final Display display = new Display();
		
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setText("Merge Fatture Minutaggio");
		
		messaggio = new MessageBox(shell);
		
		final ExpandBar bar = new ExpandBar(shell, SWT.V_SCROLL);
		Image image = display.getSystemImage(SWT.ICON_QUESTION);
		
		
		//item 0
		Composite composite = new Composite(bar, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginBottom = 10;
		layout.marginRight = 10;
		layout.marginTop = 10;
		layout.marginLeft = 10;
		layout.verticalSpacing = 10;
		composite.setLayout(layout);
		Button pulsante = new Button(composite, SWT.PUSH);
		pulsante.setText("START MERGE");
		// Exits the whole program with status 1 on any exception from appendPDF, after showing it;
		// errors that appendPDF handles itself return false and leave the window open.
		pulsante.addListener(SWT.Selection, new Listener () { //--> in caso di errore ESCE DAL PROGRAMMA
			public void handleEvent(Event event1) {
				event1.doit = false;
				try {
					appendPDF();
				}catch(Exception e) {
					messaggio.setText("Errore,impossibile proseguire");
					messaggio.setMessage("Errore imprevisto, il programma viene chiuso: "+e);
					messaggio.open();
					System.exit(1);
				}
			}
		});	
		ExpandItem item0 = new ExpandItem(bar, SWT.NONE, 0);
		item0.setText("Premere start per avviare l'operazione di unione PDF");
		// The item takes the composite's current preferred height, computed before setControl.
		item0.setHeight(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		item0.setControl(composite);
		item0.setImage(image);
		
		//item 1
		composite = new Composite(bar, SWT.NONE);
		layout = new GridLayout(1, true);
		layout.marginBottom = 10;
		layout.marginRight = 10;
		layout.marginTop = 10;
		layout.marginLeft = 10;
		layout.verticalSpacing = 10;
		composite.setLayout(layout);
		
		Label label = new Label(composite, SWT.NONE);
		label.setText("Inserire fatture su directory : "+path_InputPDF1);
		label = new Label(composite, SWT.NONE);
		label.setText("Inserire minutaggio su directory : "+path_InputPDF2);
		
		Image image1 = display.getSystemImage(SWT.ICON_INFORMATION);				
		ExpandItem item = new ExpandItem(bar, SWT.NONE, 1);
		item.setText("Informazioni utilizzo");
		item.setHeight(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		item.setControl(composite);		
		item.setImage(image1);
				
		//item 2
		composite = new Composite(bar, SWT.NONE);
		layout = new GridLayout(2, true);
		layout.marginBottom = 10;
		layout.marginRight = 10;
		layout.marginTop = 10;
		layout.marginLeft = 10;
		layout.verticalSpacing = 10;
		composite.setLayout(layout);
		
		
		
		risultato = new Label(composite, SWT.NONE);
		risultato.setText("Lanciare elaborazione___________________________________________");
		
		Image image2 = display.getSystemImage(SWT.ICON_INFORMATION);				
		item2 = new ExpandItem(bar, SWT.NONE, 2);
		item2.setText("Risultato operazione___________________________________________");
		item2.setHeight(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		item2.setControl(composite);		
		item2.setImage(image2);
		
		
		item0.setExpanded(true);
		item.setExpanded(true);
		item2.setExpanded(false);
		bar.setSpacing(8);
		shell.pack();
		shell.open();
		 // Runs until the window is closed; appendPDF executes inside this loop on the UI thread,
		 // so the window stays unresponsive while merging.
		 while (!shell.isDisposed()) {
			 if (!display.readAndDispatch())
				 display.sleep();
		 }
		 display.dispose();
		
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {}
		
	/**
	 * Returns true only when every pair was merged.
	 */
	public boolean appendPDF() {
		
		File outputDirectory = new File(path_Output);
		File input_f1 = new File(path_InputPDF1);
		File input_f2 = new File(path_InputPDF2);
		
		if(!input_f1.isDirectory()) {
			messaggio.setText("Errore,impossibile proseguire");
			messaggio.setMessage("Manca la seguente directory: "+path_InputPDF1);
			messaggio.open();
			return false;
		}
		
		if(!input_f2.isDirectory()) {
			messaggio.setText("Errore,impossibile proseguire");
			messaggio.setMessage("Manca la seguente directory: "+path_InputPDF2);
			messaggio.open();
			return false;
		}
		
		if(!outputDirectory.isDirectory()) {
			messaggio.setText("Errore,impossibile proseguire");
			messaggio.setMessage("Manca la seguente directory: " + path_Output);
			messaggio.open();
			return false;
		}
		// Runs before the listings are compared, so even a run rejected below has already emptied
		// the output directory. Failed deletions are ignored.
		File[] toDelete = outputDirectory.listFiles();
		for(File f : toDelete) {
			f.delete();
			
		}
				
		File[] list_f1 = input_f1.listFiles();
		File[] list_f2 = input_f2.listFiles();

		// Sorting by pathname orders by name inside each directory, which is what lets the
		// index-based pairing below work.
		Arrays.sort(list_f1);
		Arrays.sort(list_f2);
		
		int length_list1 = list_f1.length;
		int length_list2 = list_f2.length;
		
		if(length_list1 != length_list2) {
			messaggio.setText("Errore,impossibile proseguire");
			messaggio.setMessage("Le DIRECTORY di input PDF contengono un numero diverso di FILE. File contenuti in directory 1 = "+ length_list1 + " file contenuti in directory2 = "+length_list2);
			messaggio.open();
			return false;
		}
		
		String nomef1= "";
		String nomef2 = "";
		for(int i=0;i<length_list1;i++) {
			nomef1 = list_f1[i].getName();
			nomef2 = list_f2[i].getName();
			// Exact, case-sensitive name match is required at every index; nothing is merged if
			// any differs.
			if(!nomef1.equals(nomef2)) {
				messaggio.setText("Errore,impossibile proseguire");
				messaggio.setMessage("Trovata discordanza nei nomi dei file dopo aver fatto ordinamento. Punto di interruzione: "+"nome file directory input1: "+nomef1+" nome del file directory input2: "+nomef2);
				messaggio.open();
				return false;
			}
		}
		
		
		File tmp_f1 = null;
		File tmp_f2 = null;
		
		// The counter moves only on success; on an exception the method returns, leaving earlier
		// results in place.
		for(int i=0;i<length_list1;) {
			tmp_f1 = list_f1[i];
			tmp_f2 = list_f2[i];
			
			PDFMergerUtility ut = new PDFMergerUtility();
			
			ut.addSource(tmp_f1);
			ut.addSource(tmp_f2);
			// stesso nome file della fattura, ma nella directory risultato
			String path_risultato = new File(outputDirectory, tmp_f1.getName()).getAbsolutePath();
			ut.setDestinationFileName(path_risultato);
			try {
				ut.mergeDocuments();					
				i += 1;
			}catch(Exception e) {
				messaggio.setText("Errore,impossibile proseguire");
				messaggio.setMessage("Errore grave durante il merge dei seguenti file : "+"nome file directory input1: "+tmp_f1.getName()+" nome del file directory input2: "+tmp_f2.getName());
				messaggio.open();
				return false;
			}		
				
		}		
		
		fileElaborati = length_list1;
		risultato.setText("Elaborati/Creati: "+fileElaborati + " con successo, directory output = "+path_Output);
		item2.setExpanded(true);
		// The label is resized before the shell so the window fits the new text.
		risultato.pack();
		shell.pack();
		return true;
		
	}

}
