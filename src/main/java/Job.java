/*
 * Holds one queued task for the transfer queue: whether it imports or exports, the file or
 * destination directory, the repository entry name, and an AES key built from the password.
 * getCipher returns an encrypting cipher for imports and a decrypting one for exports. So the same
 * password reverses what an import wrote.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class Job {
    enum MODE { IMPORT, EXPORT };

    MODE mode;
    File file;
    String name;
    SecretKeySpec key;
    boolean has_password;

    // Pads the string with spaces up to the next multiple of 16
    static String AES_align(String input_string) {
        // A length that is already a multiple of 16 still gets 16 spaces. For example, "abc" (3)
        // gets 13 spaces to reach 16, and a 16-character string gets 16 spaces to reach 32.
        int trim_space = 16 - ( input_string.length() % 16 );
        return input_string.concat( "                ".substring( 0 , trim_space ));
    }

    // - package private -
    Job(MODE mode, File file, String name, String password) {
        this.mode = mode;
        try {
            // The canonical path resolves relative paths and links, so the path shown by toString
            // is the resolved one.
            this.file = new File(file.getCanonicalPath());
        }
        catch (Exception e) {
            // Don't canonify it if it fails
            this.file = file;
        }
        this.name = name;
        
        if (password.length() > 0) {
            // The password is padded, cut to its first 16 characters, and its UTF-8 bytes are
            // forced to exactly 16. Longer passwords share a key with any password that has the
            // same first 16 characters.
            key = new SecretKeySpec(Arrays.copyOf(AES_align(password).substring(0, 16).getBytes(StandardCharsets.UTF_8), 16), "AES");
            has_password = true;
        } else {
            has_password = false;
        }
    }

    MODE getMode() {
        return mode;
    }

    File getFile() {
        return file;
    }

    String getName() {
        return name;
    }

    boolean hasPassword() {
        return has_password;
    }

    // Throws an exception if the cipher can't be set up
    Cipher getCipher() throws Exception {
        Cipher c = Cipher.getInstance("AES");
        // An import writes encrypted chunks and an export reads them back.
        c.init(mode == MODE.IMPORT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
        return c;
    }

    /**
     * JList shows this text for each queued job.
     */
    public String toString() {
        switch (mode) {
            case IMPORT:
                return "Import " + file.getAbsolutePath();
            case EXPORT:
                return "Export " + name + " to " + file.getAbsolutePath();
            default:
                return "";
        }
    }
}
