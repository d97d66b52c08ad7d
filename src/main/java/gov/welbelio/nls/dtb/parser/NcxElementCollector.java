/*
 * Builds an NcxFile from callbacks issued while an NCX document is walked. Nav points form a tree
 * through a stack of the points still open, and pagenum pages form a chain through prev and next
 * ids. Audio clips, text and SMIL references attach to whichever point or page is current.
 * setNcxFile must be called before any add method, because those methods write straight into that
 * object. Each addNavpoint is expected to be matched by one endNavPoint.
 */
package gov.welbelio.nls.dtb.parser;

import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.playbackengine.audio.AudioFile;
import gov.welbelio.nls.playbackengine.model.NavPage;
import gov.welbelio.nls.playbackengine.model.NavPoint;
import gov.welbelio.nls.playbackengine.model.NcxFile;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;

/**
 * The class to collect the relevant ncx info from the elements and other callbacks sent
 * for collecting the Audios and texts of the Nav Points and Pages Nav elements
 *
 */
public class NcxElementCollector{
	
	private  final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
	private String ncxFileName = null;
	private NcxFile ncxFile = null;
    private List<AudioFile> audioFiles = new ArrayList<AudioFile>();
    private NavPoint currentNavPoint = null;
    private NavPage currentNavPage = null;
    private NavPage prevNavPage = null;
    private Stack<NavPoint> tempReferences = new Stack<NavPoint>();

    public NcxElementCollector(){}
    
    //Returns the NavPoint object from the level that was called previous in this NavPoint Hierarchy
    private NavPoint getLastNavPoint(){
    	try{
    		// An empty stack means the new point sits at the top of the hierarchy, which is
    		// reported as null instead of the exception.
    		return(tempReferences.peek());
    	}
    	catch(EmptyStackException e){
    		return null;
    	}
    }
    
    public List<AudioFile> getAudioFiles(){
    	return audioFiles;
    }
    
    public void setAudioFiles(List<AudioFile> audioFiles){
    	this.audioFiles = audioFiles;
    }
    
    /**
     * Creates the point, links it under the innermost open point if there is one, registers it by
     * level in ncxFile and pushes it. For example, opening A (level 1) and then B (level 2) before
     * closing A makes B a child of A. After B and A both close, a new level-1 point has no parent.
     */
    public void addNavpoint(String navClass,String navId, String pageRefId, int level){
    	currentNavPoint = new NavPoint();
    	currentNavPoint.setNavID(navId);
    	currentNavPoint.setNavClass(navClass);
    	currentNavPoint.setPageRefId(pageRefId);
    	currentNavPoint.setLevel(level);
    	
    	
    	//Get the enclosing NavPoint that is still open
    	NavPoint lastNavPoint = this.getLastNavPoint();
    	
    	//if Last Nav Point is not Null, i.e. an enclosing NavPoint exists.
    	if(lastNavPoint != null){
    		//Add the new NavPoint as a child to the last nav Point
    		lastNavPoint.addChild(currentNavPoint);
    		//Set the last Nav Point as parent for the current nav point
    		currentNavPoint.setParent(lastNavPoint);
    	}
    	//Add the new NavPoint to its level
    	ncxFile.addNavPointToLevel(level, currentNavPoint);
    	
    	//Push the Current NavPoint to temporary stack
    	tempReferences.add(currentNavPoint);
    	
	}
    
    /**
     * Only the point opened most recently and not yet ended receives the SMIL reference; otherwise
     * the call is ignored.
     */
    public void addNavPointContent(String smilFileNameAndId){
    	if(currentNavPoint != null){
    		currentNavPoint.setSmilFileNameAndId(smilFileNameAndId);
    		ncxFile.addSmilRefBasedNavPoint(currentNavPoint);
    	}
	}
    
    public void addNavPointAudio(String filename, int clipBegin, int clipEnd){
    	if(currentNavPoint != null){
    		AudioFile audioFile = new AudioFile(filename, clipBegin, clipEnd);
    		log.debug("addNavPointAudio: filename: " + filename + " clipBegin: " + clipBegin + " clipEnd: " + clipEnd);
    		currentNavPoint.setHeadingsFile(audioFile);
    	}	     
    	
	}
 
    public void addNavPointText(String navText){
    	if(currentNavPoint != null){
    		// Strips anything shaped like a tag using the shortest match, so 'Intro <b>one</b>'
    		// becomes 'Intro one'. It then turns each U+FFFD replacement character into an
    		// apostrophe and rewrites a fixed marker sequence to an ampersand.
    		navText = navText.replaceAll("<.*?>","").replace("\ufffd", "'").replace("&&amp;#CVT#amp;", "&");
    		currentNavPoint.setNavText(navText);
    		
    		// Text that is empty after cleaning falls back to the level, so level 2 gives 'Level
    		// 2'.
    		if(currentNavPoint.getNavText() == null || currentNavPoint.getNavText().length() == 0){
    			currentNavPoint.setNavText("Level "+currentNavPoint.getLevel());
    		}
    	}  	
    }
    
    public void endNavPoint(int level){
    	
    	// This clears currentNavPoint even while an enclosing point is still open, so content that
    	// arrives after a child closes is dropped. Popping an empty stack throws
    	// EmptyStackException.
    	currentNavPoint = null;
    	tempReferences.pop();
    }
    
    public void addNavPage(String navClass,String navID, String navText){
    	
    	// Pages of any other class are skipped entirely and leave currentNavPage unchanged.
    	if(navClass.equals("pagenum")){
	    	currentNavPage = new NavPage();
	    	currentNavPage.setValue(navText);
	    	currentNavPage.setNavID(navID);
	    	currentNavPage.setNavClass(navClass);

	    	// The first pagenum page gets no previous id. Each later page takes the prior page's
	    	// id as its previous and is set as that page's next, so pages p1, p2, p3 chain p1 to
	    	// p2 to p3 both ways.
	    	if(prevNavPage == null){
	    		prevNavPage = currentNavPage; 
	    	}
	    	else{
	    		prevNavPage.setNextPageId(navID);
	    		currentNavPage.setPrevPageId(prevNavPage.getNavID());
	    		prevNavPage = currentNavPage;
	    	}
	    	
	    	ncxFile.addPageRefBasedNavPage(navID, currentNavPage);
    	}
    	
    }
    
    public void addNavPageContent(String smilFileNameAndId){
    	
    	if(currentNavPage != null){
    		currentNavPage.setSmilFileNameAndId(smilFileNameAndId);
    		ncxFile.addSmilRefBasedNavPage(currentNavPage);
    	}
    	
    }
    
    public void addNavPageAudio(String filename, int clipBegin, int clipEnd){
    	if(currentNavPage != null){
    		AudioFile audioFile = new AudioFile(filename, clipBegin, clipEnd);
    		log.debug("addNavPageAudio: filename: " + filename + " clipBegin: " + clipBegin + " clipEnd: " + clipEnd);
    		currentNavPage.setHeadingsFile(audioFile);
    	}	     
    }
    
    public void addNavPageText(String navText){
    	if(currentNavPage != null){
    		navText = navText.replaceAll("<.*?>","").replace("\ufffd", "'").replace("&&amp;#CVT#amp;", "&");
    		currentNavPage.setNavText(navText);
    	}  
    }
    
    public void endNavPage(){
    	currentNavPage = null;
    }
    
    public String getncxFileName(){
    	return ncxFileName;
    }
    
    public void setncxFileName(String ncxFileName){
    	this.ncxFileName = ncxFileName;
    }
  
    public NcxFile getNcxFile(){
    	return ncxFile;
    }
    
    public void setNcxFile(NcxFile ncxFile){
    	this.ncxFile = ncxFile;
    }

	public void addDocAuthor(String docAuthor) {
		// toString on a String returns it unchanged, so only the trim alters the value.
		ncxFile.setDocAuthor(docAuthor.toString().trim());
	}

	public void addDocTitle(String docTitle) {
		ncxFile.setDocTitle(docTitle.toString().trim());
	}

}
