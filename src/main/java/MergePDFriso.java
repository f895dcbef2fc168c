/*
 * Builds an SWT window whose button merges, for every file name found in both fixed input
 * directories, the two same-named files into one PDF in the output directory. init lays out three
 * expand items, saves the result label, its item and the shell in fields, creates the shared
 * message box, and then runs the event loop. appendPDF runs from the button and uses those fields.
 * It validates the directories, empties the output, insists on equal counts and identical sorted
 * names, and then merges pair by pair. Any problem it detects shows the message box and returns
 * false; success reports the count in the result panel.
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

public class MergePDFriso implements SelectionListener {

	/**
	 * appendPDF maps each input file to the file of the same name in path_Output.
	 */
	final static String path_InputPDF1 = "X:\\CLIENTEC\\fatturepdf\\fatture\\";
	final static String path_InputPDF2 = "X:\\CLIENTEC\\fatturepdf\\minutaggio\\";
	final static String path_Output = "X:\\CLIENTEC\\fatturepdf\\risultato\\";
	
	/**
	 * Static and created in init; the error paths overwrite its title and message before each
	 * open().
	 */
	static MessageBox messaggio = null;
	int fileElaborati = 0;
	
	public ExpandItem item2 = null;
	public Label risultato = null;
	public Shell shell = null;
	
	public static void main(String[] args) {
	  new MergePDFriso().init();	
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
		// If appendPDF throws, the program shows the error and exits with status 1; its false result
		// for handled errors is ignored here.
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
		// The height is taken from the composite's preferred size at creation time.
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
		 // Handles events until the window closes; the merge runs synchronously inside this loop.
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
	 * Returns false after the first problem it reports, true only after all pairs merged.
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
		// Clearing happens before validation of the listings, so a rejected run still empties the
		// output directory; delete() results are not checked.
		File[] toDelete = outputDirectory.listFiles();
		for(File f : toDelete) {
			f.delete();
			
		}
				
		File[] list_f1 = input_f1.listFiles();
		File[] list_f2 = input_f2.listFiles();

		// Both arrays end up in file-name order, so equal indexes hold same-named files once the
		// checks below pass.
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
		// Case-sensitive comparison; one mismatch aborts before any merge.
		for(int i=0;i<length_list1;i++) {
			nomef1 = list_f1[i].getName();
			nomef2 = list_f2[i].getName();
			if(!nomef1.equals(nomef2)) {
				messaggio.setText("Errore,impossibile proseguire");
				messaggio.setMessage("Trovata discordanza nei nomi dei file dopo aver fatto ordinamento. Punto di interruzione: "+"nome file directory input1: "+nomef1+" nome del file directory input2: "+nomef2);
				messaggio.open();
				return false;
			}
		}
		
		
		File tmp_f1 = null;
		File tmp_f2 = null;
		
		// i advances only after mergeDocuments succeeds, and a failure returns at once; outputs
		// from earlier pairs remain.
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
		
		// Set only here, after a complete run, to the number of pairs merged.
		fileElaborati = length_list1;
		risultato.setText("Elaborati/Creati: "+fileElaborati + " con successo, directory output = "+path_Output);
		item2.setExpanded(true);
		risultato.pack();
		shell.pack();
		return true;
		
	}

}
