/*
 * Reads the total result count from a web-service XML response with a single XPath query. It
 * returns 0 when the total element is absent.
 */
package gov.welbelio.nls.dtb.parser;

import gov.welbelio.nls.dtb.log.Log4jHelper;

import java.io.StringReader;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class BookResultCountParser {
	private static final Log4jHelper log = Log4jHelper.getLog4JLogger(BookResultCountParser.class
			.getSimpleName());

	/**
	 * 
	 * @param response - XML response from web service
	 * @return number of books in the listing
	 */
	public static int getTotalResultsCount(String response){
		try {
			int totalResults = 0;
			XPathFactory xpf = XPathFactory.newInstance();
			XPath xpath = xpf.newXPath();
			// The leading // finds nlsbard anywhere in the document, then follows the fixed child
			// path; with XPathConstants.NODE, only the first match is returned.
			String expressionString = "//nlsbard/result/resultdata/totalresults/total";
			InputSource inputSource = new InputSource(new StringReader(response));
			Node resultNode = (Node) xpath.evaluate(expressionString, inputSource, XPathConstants.NODE);
			if(resultNode != null) {
				String count = ((Element) resultNode).getTextContent();
				if(count != null) {
					// Integer.valueOf rejects surrounding whitespace and non-digits, so text such
					// as " 42 " throws NumberFormatException and ends in the catch below.
					totalResults = Integer.valueOf(count);
				}
			}
			log.debug("total result:" + totalResults);
			return totalResults;
		} catch (Exception ex) {
			String message = "Error occurred while fetching the total results:" + ex.getMessage();
			log.error(message, ex);
			// Every failure, including malformed XML, is rethrown unchecked with the original
			// cause attached.
			throw new RuntimeException(ex);
		}
	}
}
