package de.norvovex.views;
import com.infodesire.v20.application.ExtendedActionListener;

/**
 * Builds RTF fragments for an offer document. Each method returns a heading, a table header row,
 * one data row and an optional sum row as one string. Style numbers (\s2, \s17, \s36), list \ls47
 * and colour 8 refer to tables of the document the fragment is inserted into.
 */
public class ActionListener_OfferHeader implements ExtendedActionListener
{
    
	/**
	 * All text arguments are inserted verbatim, so braces or backslashes in them are read as RTF
	 * syntax. If withHeader is false, only the data row and the optional sum row are returned.
	 */
	public String job2RTF(String tableName, String tableDescription, String sumName, String jobName, String price, String sumPrice, boolean withHeader, boolean withSum)
	{
		String topic = "";
		if (withHeader) {
    		topic += "\\par {\\listtext\\pard\\plain\\s2 " + 
	            "\\b\\f1\\cgrid \\hich\\af1\\dbch\\af0\\loch\\f1 ";
	    	// The list number is fixed text, so this heading always reads 10.1. The group opened
	    	// here stays open until the header string below closes it.
	    	topic += "10.1\\tab}}\\pard\\plain \\s2\\fi-851\\li851\\sb240\\sa120\\keepn\\nowidctlpar\\widctlpar\\" +
	            "tx851\\ls47\\ilvl1\\outlinelevel1\\adjustright \\b\\f1\\lang1031\\cgrid {";
	
		    topic += tableName;
		}
		
		String tableHeaderString = "";
		if (withHeader) {
			// The leading "\par }" closes the heading group from above. Both strings therefore
			// depend on the same withHeader flag. \trhdr makes this row repeat as a header on each
			// page.
			tableHeaderString = "\\par }\\trowd \\trgaph70\\trhdr\\trbrdrt\\brdrs\\brdrw10 " +
			"\\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 ";
			tableHeaderString += "\\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 " +
			"\\clvertalt\\clbrdrt\\brdrs\\brdrw10 ";
			tableHeaderString += "\\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr";
			// Cell right edges are in twips: 7230 is about 12.75 cm and 9072 is 16 cm, at 567
			// twips per cm. The data and sum rows use the same edges so the columns line up.
			tableHeaderString += "\\brdrs\\brdrw10 \\clcbpat8\\cltxlrtb \\cellx7230\\clvertalt\\clbrdrt\\brdrs\\brdrw10 ";
			tableHeaderString += "\\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 " +
			"\\clcbpat8\\cltxlrtb ";
			tableHeaderString += "\\cellx9072\\pard\\plain \\s36\\sb60\\sa60\\sl180\\slmult0";
			tableHeaderString += "\\nowidctlpar\\widctlpar\\intbl\\adjustright \\f1\\fs18\\lang1031\\cgrid " +
			"{\\b ";
	
	
			tableHeaderString += tableDescription + "\\cell ".toString();
			
			tableHeaderString += "}\\pard \\s36\\qc\\sb60\\sa60\\sl180\\slmult0\\nowidctlpar\\widctlpar\\intbl\\" +
			"adjustright {\\b Kosten in Euro\\cell ";
			tableHeaderString += "}\\pard\\plain \\nowidctlpar\\widctlpar\\intbl\\adjustright";
			
			tableHeaderString += "\\f1\\fs22\\lang1031\\cgrid {\\b \\row }";
	
			tableHeaderString += "\n\n";
		}

		String tableRowString = "";
		tableRowString = "\\trowd \\trgaph70\\trbrdrt\\brdrs\\brdrw10 " +
		"\\trbrdrl\\brdrs\\brdrw10 ";
		tableRowString += "\\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 " +
		"\\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 ";
		tableRowString += "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 " +
		"\\clbrdrb";
		tableRowString += "\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx7230" +
		"\\clvertalt\\clbrdrt\\brdrs\\brdrw10 ";
		tableRowString += "\\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr" +
		"\\brdrs\\brdrw10 \\cltxlrtb \\cellx9072\\pard\\plain ";
		tableRowString += "\\s36\\sb60\\sa60\\sl180\\slmult0";
		tableRowString += "\\nowidctlpar\\widctlpar\\intbl\\adjustright \\f1\\fs18\\lang1031\\cgrid " +
		"{";
	
		String taskNameString = "";
		taskNameString += jobName;
		tableRowString += taskNameString;
		
		tableRowString += "\\cell }\\pard \\s36\\sb60\\sa60\\sl180\\slmult0" +
		"\\nowidctlpar\\widctlpar\\intbl\\tqdec\\tx1208\\adjustright ";
		// The field instruction holds a formula with a German number picture, so 1234.5 is shown
		// as 1.234,50. The price below is the cached result. It is displayed until the fields are
		// updated, and then the formula's value replaces it.
		tableRowString += "{\\field{\\*\\fldinst { =Installation1 \\\\# \"";
		tableRowString += "}{" + "#.##0,00" + "}\"".toString();
		tableRowString += "{\" }}{\\fldrslt {\\lang1024 ";	
	
		tableRowString += price;
		
		tableRowString += "}}}{\\cell }\\pard\\plain \\nowidctlpar\\widctlpar\\intbl\\adjustright ";
	
	
	
		tableRowString += "\\f1\\fs22\\lang1031\\cgrid {\\row }\\pard \\nowidctlpar\\widctlpar" +
		"\\adjustright ";
	
		// RTF readers ignore line breaks, so these only make the raw output easier to read.
		tableRowString += "\n\n";
		
		
	
		String sumString = "";
		if (withSum) {
			
	
			sumString += "{ }" + "\\trowd \\trgaph70\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl" +
	        "\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 ";
			sumString += "\\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv" +
	        "\\brdrs\\brdrw10 ";
			sumString += "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 " +
	        "\\clbrdrb\\brdrs\\brdrw10 \\clbrdrr";
			sumString += "\\brdrs\\brdrw10 \\cltxlrtb \\cellx7230\\clvertalt\\clbrdrt\\brdrs" +
	        "\\brdrw10 ";
			sumString += "\\clbrdrl\\brdrs\\brdrw10 \\clbrdrb";
			sumString += "\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb ";
			sumString += "\\cellx9072\\pard\\plain ";
			sumString += "\\s17\\sb60\\sa60\\sl180\\slmult0";
			sumString += "\\nowidctlpar\\widctlpar\\intbl\\adjustright ";
			sumString += "\\f1\\fs18\\lang1031\\cgrid {\\b ";
			
	
			sumString += sumName + "\\cell }".toString();
			
			sumString += "\\pard \\s17\\sb60\\sa60\\sl180\\slmult0";
			sumString += "\\nowidctlpar\\widctlpar\\intbl\\tqdec\\tx1208\\adjustright ";
			// The bookmark Summe1P spans the sum field; item2RTF writes the same bookmark name.
			sumString += "{" + "\\*\\bkmkstart Summe1P}{\\field{\\*\\fldinst ".toString();
			// The formula adds cells B2 to B6 of the table. sumPrice is shown only until the field
			// is recalculated.
			sumString += "{" + "\\b  =SUM(B2:B6) \\\\# \"#.##0,00\" }}{\\fldrslt {\\b\\lang1024 ";
	
	
			sumString += sumPrice;
	
	
			sumString += "}}}{\\b ";
			sumString += "{" + "\\*\\bkmkend Summe1P}\\cell }\\pard\\plain \\nowidctlpar\\widctlpar" +
	        "\\intbl\\adjustright ";
			
	
			sumString += "\\f1\\fs20\\lang1031\\cgrid {\\b \\row }\\pard \\nowidctlpar\\widctlpar" +
	        "\\adjustright {"; 
	
			sumString += "\n\n";	
		} // of if (withSum)
	
		String rtfString = topic + tableHeaderString + tableRowString + sumString;
		return rtfString;
		
	}
	
	
	/**
	 * Builds the licence table: a fixed heading, a three-column header naming tableName, one item
	 * row and an optional "Summe Lizenzen" row.
	 */
	public String item2RTF(String itemName, String tableName,
			String singlePrice, String totalPrice, String sumPrice, boolean withHeader, boolean withSum)
	{
	
		String licenseTopic = "";
		if (withHeader) {
	        
	        // The _Ref and _Toc bookmark starts here must stay paired with the ends written after
	        // the heading text.
	        licenseTopic += "\\par {\\*\\bkmkstart _Ref522526698}{\\*\\bkmkstart _Toc522671346}{\\listtext\\pard\\plain\\s2 "; 
	        licenseTopic += "\\b\\f1\\cgrid \\hich\\af1\\dbch\\af0\\loch\\f1 ";
	    	licenseTopic += "10.4\\tab}}\\pard\\plain \\s2\\fi-851\\li851";
	    	licenseTopic += "\\sb240\\sa120\\keepn\\nowidctlpar\\widctlpar\\tx851\\ls47\\ilvl1\\outlinelevel1\\adjustright ";
	    	licenseTopic += "\\b\\f1\\lang1031\\cgrid {";
	    	licenseTopic += "Lizenzen (Projektpreis)";
	    	licenseTopic += "{\\*\\bkmkend _Ref522526698}{\\*\\bkmkend _Toc522671346}";
	    	// Unlike job2RTF, this heading closes its own group, so licenseHeaderString starts
	    	// directly with the row.
	    	licenseTopic += "\\par }";
		} // if (withHeader)
		
		String licenseHeaderString = "";
		if (withHeader) {
			licenseHeaderString += "\\trowd \\trgaph70\\trhdr\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl" +
			"\\brdrs\\brdrw10 ";
			licenseHeaderString += "\\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh" +
			"\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 ";
			licenseHeaderString += "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs" +
			"\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr";
			// The three columns end at 5387, 7230 and 9072 twips, giving widths of 5387, 1843 and
			// 1842.
			licenseHeaderString += "\\brdrs\\brdrw10 \\clcbpat8\\cltxlrtb \\cellx5387\\clvertalt" +
			"\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs";
			licenseHeaderString += "\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 " +
			"\\clcbpat8\\cltxlrtb \\cellx7230";
			licenseHeaderString += "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 " +
			"\\clbrdrb\\brdrs\\brdrw10 ";
			licenseHeaderString += "\\clbrdrr\\brdrs\\brdrw10 \\clcbpat8\\cltxlrtb \\cellx9072\\" +
			"pard\\plain \\s17\\sb60\\sa60\\sl180";
			licenseHeaderString += "\\slmult0\\nowidctlpar\\widctlpar\\intbl\\adjustright ";
			licenseHeaderString += "\\f1\\fs18\\lang1031\\cgrid {\\b ";
			licenseHeaderString += tableName;
			licenseHeaderString += "\\cell }\\pard \\s17\\qc\\sb60\\sa60\\sl180\\slmult0";
			licenseHeaderString += "\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\b Einzelpreis in Euro\\cell Kosten in Euro\\cell ";
			licenseHeaderString += "}\\pard\\plain \\nowidctlpar\\widctlpar\\intbl\\adjustright \\f1\\fs20\\lang1031\\cgrid {\\b \\row }";
		} // if (withHeader)
		
	    
		String licenseRowString = "";
		licenseRowString += "\\trowd \\trgaph70\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 " +
				"\\trbrdrb";
		licenseRowString += "\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 " +
				"\\trbrdrv\\brdrs\\brdrw10 ";
		licenseRowString += "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 " +
				"\\clbrdrb\\brdrs\\brdrw10 ";
		licenseRowString += "\\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx5387\\clvertalt" +
				"\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl";
		licenseRowString += "\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 " +
				"\\cltxlrtb \\cellx7230\\clvertalt";
		licenseRowString += "\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs" +
				"\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 ";
		licenseRowString += "\\cltxlrtb \\cellx9072\\pard\\plain \\s17\\sb60\\sa60\\sl180\\slmult0";
		licenseRowString += "\\nowidctlpar\\widctlpar\\intbl\\adjustright \\f1\\fs18\\lang1031\\cgrid ";
		licenseRowString += "{";
		licenseRowString += itemName;
		licenseRowString += "\\cell }\\pard ";
		licenseRowString += "\\s17\\sb60\\sa60\\sl180\\slmult0" +
		"\\nowidctlpar\\widctlpar\\intbl\\tqdec\\tx1208\\adjustright ";
		licenseRowString += "{";
		licenseRowString += singlePrice;
		licenseRowString += "\\cell }";
		// The field multiplies cells A2 and B2. totalPrice is the cached result shown until the
		// field is updated.
		licenseRowString += "{\\field{\\*\\fldinst { = A2 * B2 \\\\# #.##0,00 }}{\\fldrslt {\\lang1024 ";
		
		licenseRowString += totalPrice;
		
		licenseRowString += "}}}{\\cell }";
		licenseRowString += "\\pard\\plain \\nowidctlpar\\widctlpar\\intbl\\adjustright \\f1\\fs20\\" +
				"lang1031\\cgrid {\\row }\\pard ";
		licenseRowString += "\\nowidctlpar\\widctlpar\\adjustright ";
	
	
		String zwischensummeString = "";
		if (withSum) {
			

	
			zwischensummeString += "{ }" + "\\trowd \\trgaph70\\trbrdrt\\brdrs\\brdrw10 " +
					"\\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 ";
			zwischensummeString += "\\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 " +
					"\\trbrdrv\\brdrs\\brdrw10 ";
			zwischensummeString += "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs" +
					"\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr";
			zwischensummeString += "\\brdrs\\brdrw10 \\cltxlrtb \\cellx7230\\clvertalt" +
					"\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 ";
			zwischensummeString += "\\clbrdrb";
			zwischensummeString += "\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb ";
			zwischensummeString += "\\cellx9072\\pard\\plain ";
			zwischensummeString += "\\s17\\sb60\\sa60\\sl180\\slmult0";
			zwischensummeString += "\\nowidctlpar\\widctlpar\\intbl\\adjustright ";
			zwischensummeString += "\\f1\\fs18\\lang1031\\cgrid {\\b ";
			zwischensummeString += "Summe Lizenzen ";
			zwischensummeString += "\\cell }\\pard \\s17\\sb60\\sa60\\sl180\\slmult0";
			zwischensummeString += "\\nowidctlpar\\widctlpar\\intbl\\tqdec\\tx1208\\adjustright ";
			zwischensummeString += "{" + "\\*\\bkmkstart Summe1P}{\\field{\\*\\fldinst ".toString();
			zwischensummeString += "{" + "\\b  =SUM(B2:B6) \\\\# \"#.##0,00\" }}{\\fldrslt {\\b\\lang1024 ";
			zwischensummeString += sumPrice;
			zwischensummeString += "}}}{\\b ";
			zwischensummeString += "{" + "\\*\\bkmkend Summe1P}\\cell }\\pard\\plain \\nowidctlpar\\widctlpar" +
	        "\\intbl\\adjustright ";
			zwischensummeString += "\\f1\\fs20\\lang1031\\cgrid {\\b \\row }\\pard \\nowidctlpar\\widctlpar" +
	        "\\adjustright ";
			zwischensummeString += "{"; 
		} // of if (withSum)
	
	
		String itemString = licenseTopic + licenseHeaderString + licenseRowString + zwischensummeString;
		return itemString;	
		
	}



}
