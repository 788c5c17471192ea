/*
 * Opens and reads the content behind a URI. Scheme recognises a URI's scheme by its prefix, and
 * openStream picks a source for it: an HTTP or HTTPS connection, the app's assets, a local file or
 * the content resolver. readAll drains that stream into memory through a buffer kept on the
 * instance.
 */
package com.garnelin.appcommon.b;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class UriFetcher {
    public enum Scheme {
        HTTP("http"), HTTPS("https"), FILE("file"), CONTENT("content"), ASSETS("assets"), DRAWABLE("drawable"), UNKNOWN("");

        private String scheme;
        private String prefix;

        Scheme(String scheme) {
            this.scheme = scheme;
            this.prefix = scheme + "://";
        }

        public static Scheme fromUri(String uri) {
            if (uri != null) {
                // Tries schemes in declaration order and returns the first whose prefix matches; a
                // null URI or no match yields UNKNOWN.
                for (Scheme s : Scheme.values()) {
                    if (s.matchesScheme(uri)) {
                        return s;
                    }
                }
            }
            return UNKNOWN;
        }

        private boolean matchesScheme(String uri) {
            return uri.toLowerCase(Locale.US).startsWith(prefix);
        }

        public String addPrefix(String path) {
            return prefix + path;

        }

        public String removePrefix(String uri) {
            if (!matchesScheme(uri)) {
                throw new IllegalArgumentException(
                        String.format("URI [%1$s] doesn't have expected scheme [%2$s]", uri, scheme));
            }
            return uri.substring(prefix.length());
        }

        /**
         * The path of a "file://" URI. The URI keeps a space or other such character escaped, as
         * in "%20"; the file name does not.
         */
        public static String toFilePath(String uri) {
            return Uri.decode(FILE.removePrefix(uri));
        }
    }

    private final Context context;
    private byte[] buffer;

    UriFetcher(Context context) {
        this.context = context;
    }

    public InputStream openStream(Uri uri) {
        InputStream stream = null;

        Scheme scheme = Scheme.fromUri(uri.toString());
        switch (scheme) {
            case HTTP:
            case HTTPS: {
                try {
                    URL url = new URL(uri.toString());
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    try {
                        stream = connection.getInputStream(); // Closing this takes care of everything else.
                    } catch (IOException e) {
                        e.printStackTrace();
                        // When the response stream cannot be opened, the connection is released
                        // here, because there is no stream whose closing would release it.
                        connection.disconnect();
                        stream = null;
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            break;
            case ASSETS: {
                String path = Scheme.ASSETS.removePrefix(uri.toString());
                try {
                    stream = context.getAssets().open(path);
                } catch (IOException e) {
                    e.printStackTrace();
                    stream = null;
                }
            }

            break;
            case FILE: {
                String path = Scheme.toFilePath(uri.toString());
                try {
                    stream = new FileInputStream(path);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    stream = null;
                }
            }

            break;
            case CONTENT: {
                try {
                    stream = context.getContentResolver().openInputStream(uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            break;
            default:
                // DRAWABLE and UNKNOWN URIs are not opened and throw.
                throw new UnsupportedOperationException(uri.toString());
        }

        // Null when opening failed; otherwise the caller owns the stream and must close it.
        return stream;
    }

    public ByteArrayOutputStream readAll(Uri uri) {
        // The 16 KiB buffer is created once and reused by later calls on this instance, so one
        // instance should not run readAll on two threads at once.
        if (buffer == null) {
            buffer = new byte[16384];
        }

        ByteArrayOutputStream databuf = new ByteArrayOutputStream();
        InputStream inputStream = openStream(uri);

        // A stream that could not be opened gives an empty result, while a failure during reading
        // gives null.
        if (inputStream == null)
            return databuf;

        try {
            for (int bytesRead = 0; (bytesRead = inputStream.read(buffer)) != -1;) {
                databuf.write(buffer, 0, bytesRead);
            }
        } catch (Exception e) {
            e.printStackTrace();
            databuf = null;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }

        return databuf;
    }
}
