/*
 * Caches an image as a file under the app's temp "images/" directory and sets the fileName and
 * fileUri fields inherited from ContentImage so callers can reach the image by Uri. The first
 * constructor finds a category database record by numeric id and, only when the cached file is
 * absent, reads the named blob from table "dt" of that database, in chunks when it is large. The
 * second constructor writes bytes handed in by the caller to the same kind of path, with no
 * database access. Both create the images directory and an empty ".nomedia" marker before writing.
 */
package com.quanetix.android.images;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.sync.SQLiteRec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SQLStyleImage extends ContentImage {

    /**
     * Failures while reading or writing are only logged, so the object can end up pointing at a
     * file that does not exist; if no record matches the id, no field is set at all.
     */
    public SQLStyleImage(final Context context, String dbStr, String imageName) {
        java.io.File imagesDir;
        String dataDir;
        String dbURI;
        SQLiteDatabase sqDB = null;
        Cursor cursor = null;
        SQLiteRec rec = null;
        int id;

        int bytesLength = 0;
        byte[] data = null;
        FileOutputStream fos = null;

        dataDir = UBActivity.getDataDir(context);

        // dbStr must be a decimal integer; a NumberFormatException here is not caught by the
        // handlers below.
        id = Integer.parseInt(dbStr);
        rec =
            CategoriesDB.getCategoriesDB(context).getSQLiteRec(id);
        if (rec != null) {        
            // For example, dbStr "12" and imageName "logo.png" give "12-logo.png", so the same
            // image from different databases gets different cache files.
            fileName = dbStr + "-" + imageName;

            File appDir = new File(UBActivity.getDataTempDir(context));
            imageFile = new File(appDir, "images/" + fileName);
            fileUri = Uri.fromFile(imageFile);

            try {
                // An existing file is reused as it is, so the database is opened only when the
                // cache is missing.
                if (!imageFile.exists()) {
                    // The data directory and the record's database name are joined with no
                    // separator added.
                    dbURI = dataDir + rec.getDBName();
                    sqDB = SQLiteDatabase.openDatabase(dbURI, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
                    if (sqDB != null) {
                        cursor = sqDB.query(
                            "dt", new String[] {
                                "length(data)"
                            },
                            "name=?", new String[] { imageName }, null, null, null
                        );
                        // Only the blob's length is fetched first, so a large blob is never pulled
                        // into one cursor row; with no matching row bytesLength stays 0 and the
                        // single-query branch runs, finds nothing and leaves data null.
                        cursor.moveToFirst();        
                        if (cursor.getCount() > 0) {
                            bytesLength = cursor.getInt(0);
                        }
                        cursor.close();

                        if (bytesLength > 1000000) {
                            int offset;
                            byte[] chunk;
                            int i;

                            data = new byte[bytesLength];

                            // large blobs are read in chunks of at most 1000000 bytes (substr is 1-based)
                            offset = 1;
                            i = 0;
                            // Trace for 2500000 bytes: offset 1 reads 1000000, offset 1000001
                            // reads 1000000, and at offset 2000001 the remaining 500000 are read
                            // by the open-ended substr, after which offset 2500001 ends the loop.
                            while (offset <= bytesLength) {
                                if (offset + 1000000 > bytesLength) {
                                    cursor = sqDB.query(
                                        "dt", new String[] {
                                            "substr(data, " + offset + ")"
                                        },
                                        "name=?", new String[] { imageName }, null, null, null
                                    );
                                }
                                else {
                                    cursor = sqDB.query(
                                        "dt", new String[] {
                                            "substr(data, " + offset + ", 1000000)"
                                        },
                                        "name=?", new String[] { imageName }, null, null, null
                                    );
                                }

                                cursor.moveToFirst();        
                                chunk = cursor.getBlob(0);
                                cursor.close();
                                // i is the 0-based write position in data, while offset is
                                // SQLite's 1-based position, so offset stays equal to i + 1.
                                System.arraycopy(chunk, 0, data, i, chunk.length);
                                i += chunk.length;
                                offset += chunk.length;
                            }
                        } else {
                            // Small blobs are read whole, taking the "data" column from the full
                            // matching row.
                            cursor = sqDB.query(
                                "dt", new String[] {
                                    "*"
                                },
                                "name=?", new String[] { imageName }, null, null, null
                            );
                            cursor.moveToFirst();        
                            if (cursor.getCount() > 0) {
                               data = cursor.getBlob(cursor.getColumnIndexOrThrow("data"));
                            }
                        }
                        //Save data
                        if (data != null) {
                            imagesDir = new File(appDir, "images/");
                            imagesDir.mkdirs();
                            (new File(imagesDir, ".nomedia")).createNewFile();
                            // Any existing file at imageFile is truncated and replaced.
                            fos = new FileOutputStream(imageFile);
                            fos.write(data);
                            fos.flush();
                            fos.close();
                        }

                    }
                }
            }
            catch(SQLiteException ex) {
                    ex.printStackTrace();
            }
            catch(FileNotFoundException ex) {
                    ex.printStackTrace();
            }
            catch (IOException ex) {
                    ex.printStackTrace();
                    // a partly written file would be taken as the cached image from now on
                    imageFile.delete();
            }
            catch (IllegalStateException ise) {
                ise.printStackTrace();
            }
            finally {
                // fos is already closed on success; closing a FileOutputStream a second time does
                // nothing, so this only matters when writing failed.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Releases whichever cursor an exception left open.
                if (cursor != null) {
                    cursor.close();
                }
                if (sqDB != null) {
                    sqDB.close();
                }
            }
        }
    }

   /**
    * Only fileName and fileUri are set here; imageFile is left untouched, and a null imgData sets
    * the paths but writes no file.
    */
   public SQLStyleImage(Context context, String imageId, String imgName, byte[] imgData) {
        FileOutputStream fos = null;
        java.io.File tmpImage;

        fileName = imageId + "-" + imgName;

        File appDir = new File(UBActivity.getDataTempDir(context));
        tmpImage = new File(appDir, "images/" + fileName);
        fileUri = Uri.fromFile(tmpImage);

        java.io.File imagesDir;

        if (imgData != null) {
            try {
                imagesDir = new File(appDir, "images/");
                imagesDir.mkdirs();
                (new File(imagesDir, ".nomedia")).createNewFile();
                fos = new FileOutputStream(tmpImage);
                // Flushing and closing happen in the finally block so the stream is released even
                // when write fails.
                fos.write(imgData);                  
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
