/*
 * Looks up one screen in a help XML document by its id attribute and builds a HelpScreen from that
 * element's first title and all its item descendants. getHelpItem evaluates an XPath over the
 * stream and takes the first matching element. It then reads each item's text plus its optional
 * fontStyle and indentLevel attributes. Any failure is logged, and the partly filled screen is
 * still returned.
 */
package gov.welbelio.nls.dtb.parser;

import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.HelpItem;
import gov.welbelio.nls.dtb.model.HelpScreen;

import java.io.InputStream;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class HelpParser {
	
	
	private static final Log4jHelper log = Log4jHelper.getLog4JLogger("HelpParser");
	
	private final static String TAG_TITLE = "title";
	private final static String TAG_ITEM = "item";
	
	public static HelpScreen getHelpItem(InputStream inputStream, String screenId)
	{
		HelpScreen helpScreen = new HelpScreen();
		 try
		  {
	          log.debug("finding screen id from help file for:"+screenId);
	        //Create an XPath object
	        XPathFactory xpathFactory = XPathFactory.newInstance();
	        XPath xpath = xpathFactory.newXPath();
	        // Bind the screen id as a variable instead of concatenating it into the expression
	        xpath.setXPathVariableResolver(variableName -> screenId);
	 
	        String expression = "//*[@id=$screenId]";
	 
	        //Run the expression on the XML document
	        NodeList nodes = (NodeList) xpath.evaluate(expression, new InputSource(inputStream), XPathConstants.NODESET);
	        
	        Element element = null;
	        if ( null != nodes && nodes.getLength() > 0) 
	        {
				// Only the first matching element is used, even if several elements share the id.
				element = (Element) nodes.item(0);
			}

			// The id is set before the element is read. When nothing matches, element stays null
			// and the next access throws; the catch logs it and the caller gets a screen with only
			// its id set.
			helpScreen.setScreenId(screenId);
			helpScreen.setTitle(element.getElementsByTagName(TAG_TITLE).item(0).getTextContent());
			log.debug("screen title:"+helpScreen.getTitle());
			NodeList items = element.getElementsByTagName(TAG_ITEM);

			for (int index = 0; index < items.getLength(); index++) 
			{
				Element itemElement = (Element) items.item(index);
				HelpItem helpItem = new HelpItem();
				helpItem.setItemText(itemElement.getTextContent());
		        Node fontStyleElement = itemElement.getAttributes().getNamedItem("fontStyle");
		        Node indentLevelElement = itemElement.getAttributes().getNamedItem("indentLevel");
		        if(fontStyleElement != null)
		        	helpItem.setFontStyle(fontStyleElement.getNodeValue());
		        if(indentLevelElement != null)
		        	helpItem.setIndentLevel(Integer.parseInt(indentLevelElement.getNodeValue()));
		        
				helpScreen.addItem(helpItem);
			}		    
		}
		 catch(Exception e)
		 {
			log.error("Error occurred while finding the help item based on screen id:"+e.getMessage(), e);
		 }
		 
	    return helpScreen;
	}
}
