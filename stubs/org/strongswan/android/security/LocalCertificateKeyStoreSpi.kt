// Stand-in for strongSwan's local certificate KeyStoreSpi (the VPN engine is a device service, not served
// here): stores certificates as DER files under the current application's filesDir/certificates.
package org.strongswan.android.security

import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.MessageDigest
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import org.strongswan.android.logic.StrongSwanApplication

/**
 * Keeps each certificate as a DER file whose name is the URL-encoded alias, resolving the folder
 * on every call. A null alias on save becomes "local:" plus the SHA-1 hex of the encoding, and
 * writes go through a temporary file then a rename. Aliases are listed sorted by file name. Key
 * entries are refused or read as null, and storing to a stream throws.
 */
class LocalCertificateKeyStoreSpi : KeyStoreSpi() {

    /** Resolved on every call, so each (test) application gets its own folder. */
    private fun storeDir(): File =
        File(StrongSwanApplication.getContext().filesDir, DIR_NAME)

    private fun fileFor(alias: String): File =
        File(storeDir(), URLEncoder.encode(alias, "UTF-8") + SUFFIX)

    private fun aliasOf(file: File): String =
        URLDecoder.decode(file.name.removeSuffix(SUFFIX), "UTF-8")

    private fun certificateFiles(): List<File> =
        storeDir().listFiles { f -> f.isFile && f.name.endsWith(SUFFIX) }?.sortedBy { it.name } ?: emptyList()

    override fun engineLoad(stream: InputStream?, password: CharArray?) {
        // Entries live in files; nothing to read from a stream.
    }

    override fun engineStore(stream: OutputStream?, password: CharArray?) {
        throw UnsupportedOperationException("LocalCertificateStore is stored in files, not streams")
    }

    override fun engineGetCertificate(alias: String?): Certificate? {
        if (alias == null) return null
        val file = fileFor(alias)
        if (!file.isFile) return null
        return CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(file.readBytes()))
    }

    override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) {
        if (cert == null) throw KeyStoreException("certificate is null")
        val encoded = cert.encoded
        val name = alias ?: ALIAS_PREFIX + MessageDigest.getInstance("SHA-1").digest(encoded)
            .joinToString("") { "%02x".format(it) }
        val dir = storeDir()
        if (!dir.isDirectory && !dir.mkdirs()) throw KeyStoreException("cannot create $dir")
        val target = fileFor(name)
        val tmp = File(dir, target.name + ".tmp")
        tmp.writeBytes(encoded)
        if (!tmp.renameTo(target)) {
            tmp.delete()
            throw KeyStoreException("cannot write $target")
        }
    }

    override fun engineDeleteEntry(alias: String?) {
        if (alias == null) return
        val file = fileFor(alias)
        if (file.exists() && !file.delete()) throw KeyStoreException("cannot delete $alias")
    }

    override fun engineAliases(): Enumeration<String> =
        Collections.enumeration(certificateFiles().map { aliasOf(it) })

    override fun engineContainsAlias(alias: String?): Boolean = alias != null && fileFor(alias).isFile

    override fun engineSize(): Int = certificateFiles().size

    override fun engineIsCertificateEntry(alias: String?): Boolean = engineContainsAlias(alias)

    override fun engineIsKeyEntry(alias: String?): Boolean = false

    override fun engineGetCertificateAlias(cert: Certificate?): String? {
        if (cert == null) return null
        val encoded = cert.encoded
        return certificateFiles().firstOrNull { it.readBytes().contentEquals(encoded) }?.let { aliasOf(it) }
    }

    override fun engineGetCreationDate(alias: String?): Date? {
        if (alias == null) return null
        val file = fileFor(alias)
        return if (file.isFile) Date(file.lastModified()) else null
    }

    override fun engineGetKey(alias: String?, password: CharArray?): Key? = null

    override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null

    override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?) {
        throw KeyStoreException("key entries are not supported")
    }

    override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) {
        throw KeyStoreException("key entries are not supported")
    }

    private companion object {
        const val DIR_NAME = "certificates"
        const val SUFFIX = ".der"
        const val ALIAS_PREFIX = "local:"
    }
}
