/*
 * Turns a DSML file into HTML saved beside it as filename + ".html": the whole file is read, each
 * ds-file tag carrying a 32-digit hex hash becomes an img tag whose src is that hash, and the
 * result is written out. An IOException is printed rather than thrown, and the File for the .html
 * path is returned even then.
 */
package com.galnovia.yunzhai.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Pattern;

public class DSMLParser {

	public static File preProcess( String filename ) {
		BufferedReader inputStream = null;
		PrintWriter outputStream = null;
		try {
			inputStream = new BufferedReader( new FileReader(
					filename ) );

			outputStream = new PrintWriter( new FileWriter(
					filename + ".html" ) );
			// Group 1 keeps the attributes before hash, skipping quoted text so a > inside quotes
			// does not end it; with H the 32-digit hash, <ds-file type="image/png" hash="H" />
			// becomes <img  type="image/png"  src="H" />.
			Pattern p = Pattern
					.compile( "ds-file((?:\"[^\"]*\"|'[^']*'|[^'\">])*)hash\\s*=\\s*['\"]?([0-9a-fA-F]{32,32})['\"]?" );
			int count = 0;
			char[] buf = new char[4096];
			// the whole text is read first, so a tag across two reads is still replaced
			StringBuilder text = new StringBuilder();
			while( ( count = inputStream.read( buf, 0, buf.length ) ) != -1 ) {
				text.append( buf, 0, count );
			}
			String str = text.toString();
			if( str.indexOf( "ds-file" ) != -1 ) {// 有替换需要
				str = p.matcher( str ).replaceAll(
						"img $1 src=\"$2\"" );
				outputStream.write( str );
			} else {// 无替换需要
				outputStream.write( str );
			}

			outputStream.flush();

		} catch( FileNotFoundException e ) {
			e.printStackTrace();
		} catch( IOException e ) {
			e.printStackTrace();
		} finally {
			try {
				if( inputStream != null ) {
					inputStream.close();
				}
			} catch( IOException e ) {
				e.printStackTrace();
			}
			if( outputStream != null ) {
				outputStream.close();
			}
		}
		return new File( filename + ".html" );
	}

}
