/*
 * Splits a process command line into arguments. For java or javaw processes it builds a
 * "name:mainClass" description. The main class is the first argument made only of letters and
 * dots, or the Main-Class in the manifest of a -jar target. Double quotes group text on every OS,
 * single quotes only off Windows.
 */
package resource.monitor.oshi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import oshi.software.os.OSProcess;

/**
 * Process Util
 */
public class ProcUtil {
	static String osname;
	
	static {
		osname = System.getProperty("os.name").toLowerCase();
	}
	
	public static String getJavaMainClass(List<String> args) {
		String arg;
		
		// Starts at 1 to skip the executable. For [java, -Xmx1g, app.Main] it returns "app.Main".
		// Names with digits, '_' or '$' fail isClassName.
		for (int i = 1; i < args.size(); i++) {
			arg = args.get(i);
			
			if(isClassName(arg.trim())) {
				return arg;
			}
			else if (arg.equals("-jar") && i + 1 < args.size()) {				
				// A "-jar" with no path after it is skipped.
				File file = new File(args.get(i + 1));
				
				if(file.exists()) {
					JarFile jar = null;
					
					try {
						jar = new JarFile(file);
						if (jar.getManifest() != null) {
							// Null when the manifest has no Main-Class entry.
							return jar.getManifest().getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
						}
					}
					catch (IOException e) {
					}
					finally { 
						if (jar != null) {
							try { jar.close(); } catch (IOException e) {}
						}
					}
				}

				// Reached when the jar is missing or has no readable manifest.
				return file.toString();				
			}
		}
		
		// Null when no argument qualifies; getDescription then leaves the bare name.
		return null;
	}
	public static String getDescription(OSProcess ps) {
		List<String> args = getProgramCmdList(ps.getCommandLine());

		String name = ps.getName();
		
		// Only processes named exactly java or javaw get a description; all others yield "".
		if (!name.equals("java") && !name.equals("javaw"))
			return "";
		
		String className = getJavaMainClass(args);
		
		if (className != null)
			name += ":" + className;
		
		return name;
	}
	
	private static boolean isClassName(String name) {
		int len = name.length();
		if (len == 0) 
			return false;
		
		for (int i = 0; i < len; i++) {
			char c = name.charAt(i);
			if (c != '.' && !Character.isLetter(c))
				return false;
		}
		
		return true;
	}
	
	public static List<String> getProgramCmdList(String cmd) {

		List<String> cmdArgs = new ArrayList<String>();
		StringBuffer sbuf = new StringBuffer();
		boolean inQuote = false;
		char quotechar = ' ';

		for (int i = 0; i < cmd.length(); i++) {
			char ch = cmd.charAt(i);

			// Inside quotes a backslash escapes a quote or a backslash. A closing quote always
			// ends an argument, so "" yields an empty argument.
			if (inQuote) {

				if (ch == quotechar) {
					cmdArgs.add(sbuf.toString());
					sbuf = new StringBuffer();
					inQuote = false;
				} 
				else {
					if (ch == '\\' && i < cmd.length() - 1) {
						char ch1 = cmd.charAt(i + 1);
						if (ch1 == '\'' || ch1 == '"' || ch1 == '\\') {
							i++;
							if (ch1 == '\'' || ch1 == '"') {
								ch = ch1;
							} else if (ch1 == '\\') {
								ch = '\\';
							}
						}
					}
					sbuf.append(ch);
				}
			} else if (ch == ' ' && sbuf.length() > 0) {
				cmdArgs.add(sbuf.toString());
				sbuf = new StringBuffer();
			} else if (ch == ' ' && sbuf.length() == 0) {

			} else if (ch == '"') {
				// Text before an opening quote stays in the buffer, so a"b c" becomes the single
				// argument "ab c".
				inQuote = true;
				quotechar = ch;
			} else if (osname.indexOf("windows") == -1 && ch == '\'') {
				inQuote = true;
				quotechar = ch;
			} else {
				// Outside quotes a backslash escapes only ' and \, so a\\b becomes a\b, while \"
				// is kept literally and then opens a quote.
				if (ch == '\\' && i < cmd.length() - 1) {
					char ch1 = cmd.charAt(i + 1);
					if (ch1 == '\'' || ch1=='\\') {
						i++;
						if (ch1 == '\'' || ch1 == '"') {
							ch = ch1;
						} else if (ch1 == '\\') {
							ch = '\\';
						}
					}
				}
				sbuf.append(ch);
			}
		}

		// A trailing whitespace-only piece is dropped; the text of an unclosed quote is kept.
		if (!sbuf.toString().trim().equals("")) {
			cmdArgs.add(sbuf.toString());
		}
		return cmdArgs;
	}
}
