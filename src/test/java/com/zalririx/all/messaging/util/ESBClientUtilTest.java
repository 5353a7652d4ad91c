/*
 * Checks ESBClientUtil's compression and encoding helpers, and its tar extraction. The first test
 * sends text through three round trips and expects the text back each time: compress then
 * decompress, compress-and-encode then a combined decode-and-decompress, and a file's content
 * encoded then decoded and decompressed in two steps. tarOf builds archives in a TemporaryFolder.
 * The unTar tests check that entries land under the target directory and that an entry starting
 * with ../ is refused.
 */
package com.zalririx.all.messaging.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import com.ice.tar.TarEntry;
import com.ice.tar.TarOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ESBClientUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void compressedAndEncodedContentDecodesBack() throws Exception {
        String text = "first line\nsecond line";

        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        ESBClientUtil.compressStringContentToStream(text, compressed);
        ByteArrayOutputStream inflated = new ByteArrayOutputStream();
        ESBClientUtil.decompressContentToStream(compressed.toByteArray(), inflated);
        assertEquals(text, inflated.toString("UTF-8"));

        String encoded = ESBClientUtil.compressAndBase64EncodeStringContent(text);
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        ESBClientUtil.writeDecodedAndDecompressedContentToStream(
                new ByteArrayInputStream(encoded.getBytes(StandardCharsets.US_ASCII)), decoded);
        assertEquals(text, decoded.toString("UTF-8"));

        File file = tmp.newFile("in.txt");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream fromFile = new ByteArrayOutputStream();
        ESBClientUtil.decodeContentToStream(ESBClientUtil.compressAndBase64EncodeFileContent(file), fromFile);
        ByteArrayOutputStream fileText = new ByteArrayOutputStream();
        ESBClientUtil.writeDecompressedContentToStream(new ByteArrayInputStream(fromFile.toByteArray()), fileText);
        // The file was written without a trailing newline, yet the round trip returns the text
        // with System.lineSeparator() appended.
        assertEquals(text + System.lineSeparator(), fileText.toString("UTF-8"));
    }

    /** A tar of the given entry names, each followed by its content; a name ending in / is a directory. */
    private File tarOf(String... namesAndContents) throws IOException {
        File tar = tmp.newFile();
        try (TarOutputStream out = new TarOutputStream(new FileOutputStream(tar))) {
            // Arguments come in pairs, name then content, so the loop steps by 2.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                byte[] bytes = namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8);
                TarEntry entry = new TarEntry(namesAndContents[i]);
                // The tar header records the size before the bytes are written. A directory entry
                // gets size 0 from its empty content.
                entry.setSize(bytes.length);
                out.putNextEntry(entry);
                out.write(bytes);
                out.closeEntry();
            }
        }
        return tar;
    }

    @Test
    public void unTarWritesEntriesIntoTargetDir() throws Exception {
        File target = tmp.newFolder("target");

        // The empty sub/ entry is the directory for sub/b.txt and comes before it in the archive.
        ESBClientUtil.unTar(tarOf("a.txt", "hello", "sub/", "", "sub/b.txt", "inner").getPath(), target.getPath());

        assertEquals("hello", new String(Files.readAllBytes(new File(target, "a.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("inner", new String(Files.readAllBytes(new File(target, "sub/b.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void unTarRefusesEntryOutsideTargetDir() throws Exception {
        // target sits one level below deep, so ../evil.txt would resolve into deep itself. The
        // last assertion checks that nothing was written there.
        File target = tmp.newFolder("deep", "target");
        IOException refused = assertThrows(IOException.class,
                () -> ESBClientUtil.unTar(tarOf("../evil.txt", "x").getPath(), target.getPath()));
        // The refusal is an IOException whose message carries the offending entry name.
        assertTrue(refused.getMessage().contains("../evil.txt"));
        assertFalse(new File(target.getParentFile(), "evil.txt").exists());
    }
}
