/*
 * Splits a character stream into SD-file records and turns each into a molfile text plus named
 * data properties. A record is the block of lines before a "$$$$" line. hasNext reads one record
 * ahead and caches it in nextRecord, and isNextElementRead shows whether that cached record is
 * still waiting to be handed out. next returns the cached record and clears the flag, so the pair
 * works like an iterator. Once a read hits the end of input, hasNext stays false. IO failures
 * surface as SdfImportException.
 */
package org.bitbucket.taltato.moleculedatabaseframework.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Reads lines from a Reader and converts them into SDF Records.
 * 
 */
public class RawSdfReader {

    private final static XLogger logger = XLoggerFactory.getXLogger("RawSdfReader");	
	
	/**
	 * Wraps the caller's reader; nothing in this class closes it.
	 */
	private BufferedReader bufferedReader;
	
	/**
	 * Holds the record read ahead by hasNext; it is meaningful only while isNextElementRead is
	 * true.
	 */
	private SdfRecord nextRecord;
	
	private boolean isNextElementRead;
	
	/**
	 * Starts true so the first hasNext performs a read, and once it turns false no further read is
	 * attempted.
	 */
	private boolean hasNext;
	
	public RawSdfReader(Reader reader) {
		this.bufferedReader = new BufferedReader(reader);
		isNextElementRead = false;
		hasNext = true;
	}
	
	public boolean hasNext() {
        logger.entry();
        try {
            if(!hasNext) {
                return false;
            }
            // Repeated hasNext calls without next read only once, so no record is skipped.
            if(!isNextElementRead) {
            	nextRecord = readNextRecord();
                isNextElementRead = true;            	
            }
            hasNext = nextRecord != null;
            logger.exit(hasNext);
            return hasNext;
        } catch (IOException ioEx) {
            throw new SdfImportException(ioEx);
        }
    }
	
	public SdfRecord next() {
        logger.entry();
        if(!hasNext) {
            throw new NoSuchElementException("Reached end of File.");
        }
        // Lets callers use next without calling hasNext first. If that read-ahead finds the end of
        // input, nextRecord is null and null is returned rather than an exception.
        if(!isNextElementRead) {
            hasNext();
        }
        // Clearing the flag makes the following hasNext read a fresh record.
        isNextElementRead = false;
        logger.exit(nextRecord);
        return nextRecord;
    }
	

    /**
     * Reads one individual record from a reader.
     *
     * @return the record, or null if the end of the input is reached before a record terminator
     */
    private SdfRecord readNextRecord() throws IOException {

    	ArrayList<String> recordLines = new ArrayList<>();
    	
        String lineToAdd;
        logger.debug("Start reading sdf record.");

        while (true) {
        	
            // Reaching the end of input mid-record returns null, so lines after the last "$$$$"
            // never form a record.
            lineToAdd = bufferedReader.readLine();
            if (lineToAdd == null) {
                return null;
            }

            // The comparison is exact, so a terminator with trailing spaces would be kept as an
            // ordinary line.
            if (lineToAdd.equals("$$$$")) {
                logger.debug("Found end of SDF Record.");                
                break;
            }
            recordLines.add(lineToAdd);
        }
        
        // In this second pass, lines starting with ">" open a property, and that property's value
        // lines are consumed from the same iterator. All other lines form the molfile, rejoined
        // with the platform line separator.
        boolean isFirstLine = true;
        StringBuilder molecule = new StringBuilder();
        SdfRecord sdfRecord = new SdfRecord();
        
        ListIterator<String> lineIterator = recordLines.listIterator();
        
        while (lineIterator.hasNext()) {
        	
        	String line = lineIterator.next();
        	
        	// The first line of the molfile contains the molecule name.
        	// If this exists, save it as molfile name and keep it in the molfile.
        	if(isFirstLine) {
	            // A record whose first line is already a property header gets no molfile name.
	            if (line.startsWith(">")) {
	            	readSdfProperty(sdfRecord, lineIterator);
	            } else {
	                // The title is kept both as the molfile name and as the first molfile line, so
	                // the molfile text stays complete.
	                sdfRecord.setMolfileName(line);
	                molecule.append(line);
	                molecule.append(System.getProperty("line.separator"));
	            }
	            isFirstLine = false;
	            continue;
            }
        	if(line.startsWith(">")) {
        		readSdfProperty(sdfRecord, lineIterator);        		
        	} else {
        		molecule.append(line);
        		molecule.append(System.getProperty("line.separator"));
        	}
        }
                
        sdfRecord.setMolfile(molecule.toString());
        return sdfRecord;
    }
    
    private void readSdfProperty(SdfRecord sdfRecord, ListIterator<String> lineIterator) {
    	
        logger.debug("Parsing property...");
        // Stepping back and forward again re-reads the header line the caller just consumed and
        // leaves the iterator where it was.
        String line = lineIterator.previous();
        lineIterator.next();
        
        // Use regex to extract property name; a header without one, such as "> 25", names none
        Pattern regex = Pattern.compile("(?<=\\<)(.*?)(?=\\>)");
        Matcher matcher = regex.matcher(line);
        String propertyName = matcher.find() ? matcher.group() : null;
        
        String value = "";
        
        // The value ends at an empty line or at the next property header
        while(lineIterator.hasNext()) {
        	line = lineIterator.next();
        	if(line.equals("")) {
        		break;
        	}
        	if(line.startsWith(">")) {
        		// Stepping back lets the caller's loop see this header and parse it as the next
        		// property.
        		lineIterator.previous();
        		break;
        	} else {
        		// Every line is prefixed with a separator, so the value starts with one; the trim
        		// below removes it. For example, value lines "1" and "2" give "1", a separator,
        		// then "2".
        		value += (System.getProperty("line.separator") + line);
        	}        	
        }
        value = value.trim();        
                
        // A value under a header without a name is read past and not kept: no name can map it.
        if (propertyName != null) {
            sdfRecord.addProperty(propertyName, value);
            logger.debug("Adding property {} with value {}.", propertyName, value);
        }
    }    

}
