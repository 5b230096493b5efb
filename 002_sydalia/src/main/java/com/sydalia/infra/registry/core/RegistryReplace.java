/*
 * Renames a host name or IP address across the registry tree on disk. perform decides whether IP
 * naming applies, then replaceParamName walks down from the default registry directory, renaming
 * matching files and directories and rewriting element names and text inside XML files. IS_IP, set
 * once by perform, steers the matching in isCompitable and the "__" prefixing of digit-led names.
 * checkReqPattern rejects mixing an IP with a host name, but perform does not call it.
 */
package com.sydalia.infra.registry.core;

import com.sydalia.shared.util.files.I3Paths;
import com.sydalia.shared.util.locking.LockingEngine;
import com.sydalia.shared.util.registry.ReqParameters;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Element;

public class RegistryReplace {

	private String oldName = "";
	private String newName = "";
	/**
	 * Set only by perform: true when either name starts with a digit, so matching looks for the
	 * "__"-prefixed form.
	 */
	private boolean IS_IP = false;
	private final static String DEFAULT_REGISTRY_SOURCE_PATH = 
					I3Paths.toOsFormat("./products/i3fp/registry") + File.separatorChar;

	public RegistryReplace(String _oldName, String _newName) {
		oldName = _oldName;
		newName = _newName;
	}

	public void perform() throws Exception {
		/*
		 * check the new name if it is a number(IP) or a host name.
		 */
		if (((newName.charAt(0) >= '0')  && (newName.charAt(0) <= '9')) 
				|| ((oldName.charAt(0) >= '0') && (oldName.charAt(0) <= '9'))) {
			IS_IP = true;
		}
		replaceParamName(new File(DEFAULT_REGISTRY_SOURCE_PATH));
		
	}

	public void checkReqPattern() throws Exception {
		if (((oldName.charAt(0) >= '0') && (oldName.charAt(0) <= '9')) 
				&& ((newName.charAt(0) < '0') || (newName.charAt(0) > '9'))) {
			throw new Exception("Illegal option !! stdin parameters pattern"
					+ " must be IP address --> IP address or host name --> host name");
		} else if (!(((oldName.charAt(0) >= '0') && (oldName.charAt(0) <= '9')) 
				|| ((newName.charAt(0) < '0') || (newName.charAt(0) > '9')))) {
			throw new Exception("Illegal option !! stdin parameters pattern"
					+ " must be IP address --> IP address or host name "
					+ " --> host name");
		}
	}

	/**
	 * Returns true whenever it completes. listFiles yields null for a plain file or an unlistable
	 * path, so these take the first branch along with empty directories.
	 */
	public boolean replaceParamName(File dir) throws Exception {
		File[] ChildrenFileList = null;
		ChildrenFileList = dir.listFiles();
		int numOfChildren = 0;
		if (ChildrenFileList != null) {
			numOfChildren = ChildrenFileList.length;
		}
		
		// Leaf case: only this entry's own name is checked and renamed; XML content is rewritten
		// only for files reached from a parent directory's loop.
		if ((numOfChildren == 0) ) {
			// the current file is a file or an empty directory.
			if (isCompitable(getName(dir.getName()), oldName)) {
				if (dir.isFile() && isXml(dir.getName())) {
					
					if (IS_IP) {
						if ((newName.charAt(0) >= '0') && (newName.charAt(0) <= '9')) {
							dir.renameTo(new File(dir.getParent()
									+ ReqParameters.getSystemSeparator() + "__" + newName + ".xml"));
						} else {
							dir.renameTo(new File(dir.getParent()
									+ ReqParameters.getSystemSeparator()
									+ newName + ".xml"));
						}
					} else {
						dir.renameTo(new File(dir.getParent()
								+ ReqParameters.getSystemSeparator() + newName
								+ ".xml"));
					}
				} else if (dir.isDirectory()) {
					if (IS_IP) {
						if ((newName.charAt(0) >= '0') && (newName.charAt(0) <= '9')) {
							dir.renameTo(new File(dir.getParent()
									+ ReqParameters.getSystemSeparator() + "__" + newName));
						} else {
							dir.renameTo(new File(dir.getParent()
									+ ReqParameters.getSystemSeparator()
									+ newName));
						}
					} else {
						dir.renameTo(new File(dir.getParent()
								+ ReqParameters.getSystemSeparator() + newName));
					}
				}
			}
			return true;
		} else {
			// the current file is a directory .
			if (ChildrenFileList == null) {
				throw new Exception("Failed to replace new name " + newName
						+ ". directory name : " + dir.getAbsolutePath()
						+ " doesn't exist or failed to get directory files");
			}
			for (int i = 0; i < numOfChildren; i++) {
				File child = ChildrenFileList[i];
				if (isCompitable(getName(child.getName()), oldName)) {
					if (child.isFile() && isXml(child.getName())) {
						if (IS_IP) {
							if ((newName.charAt(0) >= '0') && (newName.charAt(0) <= '9')) {
								child = renameFile(child, child.getParent()
										+ ReqParameters.getSystemSeparator() + "__"
										+ newName + ".xml");
							} else {
								// regular branch
								child = renameFile(child, child.getParent()
										+ ReqParameters.getSystemSeparator()
										+ newName + ".xml");
							}
						} else {// not Ip
							// regular branch
							child = renameFile(child, child.getParent()
									+ ReqParameters.getSystemSeparator()
									+ newName + ".xml");
						}
					} else if (child.isDirectory()) {
						if (IS_IP) {
							if ((newName.charAt(0) >= '0') && (newName.charAt(0) <= '9')) {
								child = renameFile(child, child.getParent()
										+ ReqParameters.getSystemSeparator() + "__"
										+ newName);									
							} else {
								// regular branch
								child = renameFile(child, child.getParent()
										+ ReqParameters.getSystemSeparator()
										+ newName);
							}
						} else {// not Ip
							// regular branch
							child = renameFile(child, child.getParent()
									+ ReqParameters.getSystemSeparator()
									+ newName);
						}
					}
				} 
				// child now points at the renamed path, so the recursion and the file rewrite
				// below use the new location.
				if (child.isDirectory()) {
					replaceParamName(child);
				} else if (child.isFile() && isXml(child.getName())) {
					// Every XML file in the loop is parsed and written back in full, renamed or
					// not, through the lock LockingEngine returns for its path.
					Element fileRootNode = replaceParamNameInFile(Utils
							.parseFile(child.getAbsolutePath()),newName);
					
					// execute the overwrite over the file.
					Utils.writeFile(LockingEngine.get(child.getAbsolutePath()), fileRootNode, true);
				}
			}
			
			return true;	
		}				
	}

	/**
	 * Returns a File for the target path so the caller continues with the new name.
	 */
	private File renameFile(File file2rename, String _newName) {
		file2rename.renameTo(new File(_newName));
		file2rename = new File(_newName);
		return file2rename;		
	}

	/**
	 * Callers pass the candidate name as oldStr and oldName as newStr. With IS_IP and a "__"
	 * prefix, the candidate must start with "__" plus the old name; otherwise equality or
	 * containing oldName anywhere counts, e.g. "backup-myhost" matches "myhost".
	 */
	private boolean isCompitable(String oldStr, String newStr) {
		if (IS_IP) {
			if (oldStr.startsWith("__")) {
				if (oldStr.equals("__" + newStr)
						|| oldStr.startsWith("__" + newStr)) {
					return true;
				}
				return false;
			} else {
				if (oldStr.equals(newStr))
					return true;
				else if (isStrContain(oldStr))
					return true;
				else
					return false;
			}
		} else {
			if (oldStr.equals(newStr))
				return true;
			else if (isStrContain(oldStr))
				return true;
			else
				return false;
		}
	}

	/**
	 * Acts as a containment test: the substring of oldName's length at the found index always
	 * equals oldName.
	 */
	private boolean isStrContain(String str2check) {
		int index = str2check.indexOf(oldName);
		if (index != -1) {
			String strFounded = str2check.substring(index, index
					+ oldName.length());
			if (oldName.equals(strFounded))
				return true;
			return false;
		} else {
			return false;
		}
	}

	/**
	 * 
	 * @param fullName
	 *            the name of the file - with the sufix such as xml
	 * @return String the file name without the sufix .
	 */
	private String getName(String fullName) {
		String name = null;
		int lastIndex = 0;
		if (isXml(fullName)) {
			// Cuts before the first "xml" and drops the character before it, so "host.xml" gives
			// "host"; a name with an earlier "xml" is cut there.
			lastIndex = fullName.indexOf("xml");
			name = fullName.substring(0, lastIndex - 1);
			return name;
		}
		return fullName;
	}

	/**
	 * check that the file is xml file.
	 * 
	 * @param fileName
	 * @return boolean
	 */
	private boolean isXml(String fileName) {
		return (fileName.indexOf(".xml") != -1);
	}

	/**
	 * This method replace the old name with the new name in the file itself.
	 * 
	 * @param rootNode -
	 *            the root node of the file.
	 * @return Element - the root element of the overwriten xml file.
	 */
	private Element replaceParamNameInFile(Element rootNode, String str2set) {
		List<?> nodeChildrenList = new ArrayList<Object>();
		ListIterator<?> childsIter;
		String _str2set = str2set;

		nodeChildrenList = rootNode.getChildren(); // get a sub-branch list

		// Inner elements have only their names checked before each child is visited; text is
		// checked only on leaves, where both text and name may change.
		if (!(nodeChildrenList.isEmpty())) { // if the branch is not of the last generation
			if (isCompitable(rootNode.getName(), oldName)) {
				setNewName(rootNode, false);
			}
			childsIter = nodeChildrenList.listIterator();
			while (childsIter.hasNext()) {
				Element child = (Element) childsIter.next();
				replaceParamNameInFile(child, _str2set);
			}
			return rootNode; // we finished the loop so we got to the root of the
			// current branch
		} else {
			// check the text as well
			if (isCompitable(rootNode.getText(), oldName)) {
				setNewName(rootNode, true);
			}
			if (isCompitable(rootNode.getName(), oldName)) {
				setNewName(rootNode, false);
			}
		}
		return rootNode;
	}

	private void setNewName(Element node, boolean IS_TEXT_NODE) {
		if (IS_TEXT_NODE) {
			replace(node, true);
		} else {
			replace(node, false);
		}
	}

	/**
	 * Replaces every occurrence of the old name in the text or the element name. A leading "__" on
	 * the node widens the search to "__" plus the old name; in text, the insert keeps "__" only
	 * when the new name is an IP, while names get the prefix back afterwards.
	 */
	private void replace(Element node, boolean IS_TEXT_NODE) {
		int s = 0;
		int e = 0;
		String str = "";
		String finishStr = "";
		String str2replace = oldName;
		String str2insert = newName;
		StringBuffer result = new StringBuffer();
		if(IS_TEXT_NODE) {
			if (node.getText().startsWith("__")) {
				str2replace = "__" + oldName;
				if ((newName.charAt(0) >= '0') && (newName.charAt(0) <= '9')) { // ip address
					str2insert = "__" + newName;
				}
			}
			str = node.getText();
		}
		else {
			if (node.getName().startsWith("__")) {
				str2replace = "__" + oldName;
			}
			str = node.getName();
		}
		
        // s marks where the unmatched tail starts; for "a1b1" with "1" replaced by "22", the
        // result is "a22b22".
        while((e=str.indexOf(str2replace,s))>=0){
            result.append(str.substring(s,e));
            result.append(str2insert);
            s=e+str2replace.length();
        }
        result.append(str.substring(s));

        if(IS_TEXT_NODE) {
        	node.setText(result.toString());
        }
        else {
	        if ((result.charAt(0) >= '0') && (result.charAt(0) <= '9')) {
	        	finishStr ="__"+result.toString();
	        }
	        else {
	        	finishStr = result.toString(); 
	        }
        	node.setName(finishStr);
        }
    }

}
