package com.lordadex.honeylocation.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Singleton. Holds numbered text lines loaded from "/<lang>.txt" and reads/writes files in the
 * HoneyLocation folder of a file system root.
 */
public final class ResourceStore {
    private static ResourceStore instance;
    private Object lock = new Object();
    private Hashtable entries = new Hashtable();
    private ResourceStore() {
    }

    public static ResourceStore getInstance() {
        if(instance == null)
            instance = new ResourceStore();
        return instance;
    }

    /**
     * Returns null for a key that has not been loaded.
     */
    public final String getText(int key) {
        return (String)entries.get(new Integer(key));
    }

    /**
     * entries is never cleared, so loading another language replaces matching keys and keeps the
     * rest. Example: the line "12#Hello\r\n" stores key 12 -> "Hello". A last line with no
     * trailing newline is never stored.
     */
    public final void load(String lang) {
        synchronized(lock) {
            InputStream is = null;
            InputStreamReader reader = null;
            try {
                is = this.getClass().getResourceAsStream("/" + lang + ".txt");
                reader = new InputStreamReader(is);

                // lines look like "<key>#<text>"; a line is only stored once its
                // newline has been read, and its last character is cut off
                StringBuffer lineStr = new StringBuffer();
                char[] chr = new char[1024];

                while(true) {
                    int countOrError = reader.read(chr);
                    if(countOrError == -1)
                        break;
                    else {
                        for(int i = 0; i < countOrError; i++) {
                            if(chr[i] == '\n') {
                                StringBuffer lineKey = new StringBuffer();
                                int key = Integer.MAX_VALUE;
                                String translation = null;
                                // The key is the text before the first '#' that parses as an int.
                                // A non-numeric prefix does not end the scan; later characters
                                // keep being added to the key.
                                for(int j = 0; translation == null && j < lineStr.length(); j++) {
                                    char c = lineStr.charAt(j);
                                    if(c != '#') {
                                        lineKey.append(c);
                                    } else {
                                        try {
                                            key = Integer.parseInt(lineKey.toString());
                                            translation = lineStr.toString();
                                            translation = translation.substring(j+1, (translation.length()-1));
                                        } catch (NumberFormatException x) {
                                        }
                                    }
                                }
                                lineStr = new StringBuffer();
                                if(translation != null)
                                    entries.put(new Integer(key), translation);
                            } else {
                                lineStr.append(chr[i]);
                            }
                        }
                    }
                }
            } catch (IOException x) {
            } finally {
                if(reader != null)
                    try {
                        reader.close();
                    } catch (IOException x) { }
            }
        }
    }

    /**
     * Writes the data to the HoneyLocation folder of the stored file system root,
     * looking the root up again if it is not set or the write fails.
     *
     * @return true if the file was written, false on error
     */
    public final boolean saveFile(String fileName, byte[] data, HoneyLocationMIDlet
            midlet) {
        synchronized(lock) {
            String root;
            boolean fail = false;
            try {
                LocationStore store = LocationStore.getInstance();
                // setting 15 is the file system root
                root = store.loadConfString(15);
                
                if(HoneyLocationMIDlet.isBlank(root)) {
                    try {
                        root = findRoot();
                    } catch (IOException e) {
                        fail = true;

                        midlet.setLabel("FM1: " + e.getMessage());
                    }
                }

                if(fail == false) {
                    
                    String url = fileRootUrl(root);
                    FileConnection fc = null;
                    try {
                        // An existing file is deleted and recreated so the write starts from an
                        // empty file. If it is still there after delete, the save fails.
                        fc = (FileConnection)Connector.open(url+"/"+fileName);
                        if(fc.exists()) {
                            fc.delete();
                            if(fc.exists()) {
                                fail = true;
                            } else {
                                fc.create();
                            }
                        } else {
                            fc.create();
                        }

                        if(fail == false) {
                            OutputStream os = fc.openOutputStream();
                            os.write(data);
                            os.close();
                            return true;
                        }
                    } catch (Exception e) {
                        // Any failure triggers one retry under a freshly looked-up root, but only
                        // if that root differs from the old one (ignoring case). The FM codes
                        // shown on the midlet label tell which step failed.
                        String newRoot = findRoot();
                        if(newRoot.equalsIgnoreCase(root) == false) {
                            String newUrl = fileRootUrl(newRoot);
                            
                            try {
                                if(fc != null)
                                    fc.close();
                                fc = (FileConnection)Connector.open(newUrl+"/"+fileName);
                                if (fc.exists()) {
                                    fc.delete();
                                    if(fc.exists()) {
                                        fail = true;
                                    } else {
                                        fc.create();
                                    }
                                } else {
                                    fc.create();
                                }

                                if(fail == false) {
                                    OutputStream os = fc.openOutputStream();
                                    os.write(data);
                                    os.close();
                                    return true;
                                }
                            } catch (Exception x) {
                                fail = true;

                                midlet.setLabel("FM2: " + x.getMessage());
                            }
                        } else {
                            fail = true;

                            midlet.setLabel("FM3: " + e.getMessage());
                        }
                    } finally {
                        try {
                            if(fc != null)
                                fc.close();
                        } catch (Exception e) {
                        }
                    }
                    
                }
            } catch (Throwable x) {
                fail = true;

                midlet.setLabel("FM4: " + x.getMessage());
            }
            return !fail;
        }
    }

    private static String fileRootUrl(String root) {
        return "file:///" + root + "HoneyLocation";
    }

    // Takes the last registered root, stores it and creates the folder there if needed
    private String findRoot() throws IOException {
        String root = null;
        
        Enumeration rootsE = FileSystemRegistry.listRoots();
        while(rootsE.hasMoreElements()) {
            root = (String)rootsE.nextElement();
        }

        LocationStore store = LocationStore.getInstance();
        store.saveConfString(root, 15);

        String url = fileRootUrl(root);
        FileConnection fc = null;

        try {
            fc = (FileConnection)Connector.open(url);

            if(fc.exists() == false) {
                fc.mkdir();
            }
        } finally {
            try {
                if(fc != null)
                    fc.close();
            } catch (Exception e) {
            }
        }
        
        return root;
    }

    /**
     * Sizes above Integer.MAX_VALUE - 4 fall back to a streamed read. readAll closes the stream,
     * and the connection is closed here.
     */
    public final byte[] readFile(String fileName, String root, HoneyLocationMIDlet
            midlet) throws IOException {
        synchronized(lock) {
            InputStream is = null;
            FileConnection fc = null;
            try {
                String url = fileRootUrl(root);

                fc = (FileConnection)Connector.open(url+"/"+fileName);
                is = fc.openInputStream();

                long sz = fc.fileSize();
                if(sz > Integer.MAX_VALUE - 4) {
                    return readAll(is, 0);
                } else {
                    return readAll(is, (int)sz);
                }
            } catch (IOException x) {
                midlet.setLabel("FM5: " + x.getMessage());
                throw x;
            } finally {
                try {
                    if(fc != null)
                        fc.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * size > 0 allocates exactly size bytes; if the stream ends early, the tail stays zero and the
     * full array is still returned. size <= 0 reads in 1024-byte chunks until the end. The stream
     * is always closed.
     */
    public static byte[] readAll(InputStream is, int size) throws IOException {
        try {
            if(size > 0) {
            	int offset = 0;
                byte[] allBytes = new byte[size];
                int len;
                while((offset != allBytes.length) &&
                    ((len = is.read(allBytes, offset, allBytes.length-offset)) != -1)) {
                    offset += len;
                }
                
                return allBytes;
			} else {
                int count = 1024;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] sigBuffer = new byte[count];
                int len = 0;
                while((len = is.read(sigBuffer)) != -1) {
                    baos.write(sigBuffer, 0, len);
                }
                byte[] allBytes = baos.toByteArray();
                baos.close();
                
                return allBytes;
			}
		} finally {
            if(is != null)
                is.close();
        }
    }
}
