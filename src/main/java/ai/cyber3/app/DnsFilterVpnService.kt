package ai.cyber3.app

import ai.cyber3.engine.IndicatorType
import ai.cyber3.engine.ThreatEngine
import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

/**
 * Web protection: a tun that carries DNS only. Listed domains get NXDOMAIN and bump VpnState;
 * every other query goes to the network's own DNS server over a protected socket.
 */
class DnsFilterVpnService : VpnService() {
    private val engine = ThreatEngine(AndroidEdgeApi())
    private val pool = Executors.newFixedThreadPool(4)
    private var tun: ParcelFileDescriptor? = null
    internal var upstream: InetSocketAddress? = null

    override fun onCreate() {
        super.onCreate()
        BundleCache(this).read()?.let { runCatching { engine.loadBundle(it.bytes, it.version) } }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) { close(); stopSelf(); return START_NOT_STICKY }
        if (tun == null) establish()
        return START_STICKY
    }

    private fun establish() {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        upstream = cm.getLinkProperties(cm.activeNetwork)?.dnsServers?.firstOrNull()?.let { InetSocketAddress(it, 53) }
        val dns = InetAddress.getByName(DNS_ADDRESS)
        // establish() is null, or throws, when the user has not consented (or has revoked) the VPN.
        val pfd = runCatching {
            Builder().setSession("Cyber3").addAddress(InetAddress.getByName(TUN_ADDRESS), 32).addDnsServer(dns)
                .addRoute(dns, 32).addDisallowedApplication(packageName).establish()
        }.getOrNull() ?: run { stopSelf(); return }
        tun = pfd
        VpnState.setActive(this, true)
        thread(name = "cyber3-dns") {
            val input = FileInputStream(pfd.fileDescriptor)
            val output = FileOutputStream(pfd.fileDescriptor)
            val buf = ByteArray(32767)
            while (true) {
                val n = runCatching { input.read(buf) }.getOrDefault(-1)
                if (n < 0) break
                val packet = buf.copyOf(n)
                pool.execute { handlePacket(packet)?.let { reply -> synchronized(output) { runCatching { output.write(reply) } } } }
            }
        }
    }

    override fun onDestroy() {
        close()
        pool.shutdownNow()
        super.onDestroy()
    }

    private fun close() {
        runCatching { tun?.close() }
        tun = null
        VpnState.setActive(this, false)
    }

    /** An IPv4/UDP packet read from the tun; returns the packet to write back, or null to drop it. */
    internal fun handlePacket(packet: ByteArray): ByteArray? {
        if (packet.size < 28 || packet[0].toInt() ushr 4 != 4 || packet[9].toInt() != 17) return null
        val ihl = (packet[0].toInt() and 0xF) * 4
        val total = minOf(u16(packet, 2), packet.size)
        if (u16(packet, ihl + 2) != 53 || total < ihl + 8 + 12) return null
        val query = packet.copyOfRange(ihl + 8, total)
        val (name, questionEnd) = questionOf(query) ?: return null
        val listed = runCatching { runBlocking { engine.check(IndicatorType.DOMAIN, name).malicious } }.getOrDefault(false)
        val answer = if (listed) {
            VpnState.bump(this)
            query.copyOf(questionEnd).also {
                it[2] = (it[2].toInt() or 0x80).toByte()           // QR: response
                it[3] = 0x83.toByte()                               // RA, RCODE 3 = NXDOMAIN
                it.fill(0, 6, 12)                                   // no answer, authority or additional records
            }
        } else forward(query) ?: return null
        return udpPacket(packet, ihl, answer)
    }

    private fun forward(query: ByteArray): ByteArray? = runCatching {
        DatagramSocket().use { socket ->
            // The app is left out of its own VPN, so a socket that can't be protected still goes around it.
            runCatching { protect(socket) }
            socket.soTimeout = 5_000
            socket.send(DatagramPacket(query, query.size, upstream ?: return null))
            val reply = DatagramPacket(ByteArray(4096), 4096)
            socket.receive(reply)
            reply.data.copyOf(reply.length)
        }
    }.getOrNull()

    companion object {
        const val ACTION_STOP = "ai.cyber3.app.action.STOP_VPN"
        private const val TUN_ADDRESS = "10.111.0.1"
        private const val DNS_ADDRESS = "10.111.0.2"

        private fun u16(b: ByteArray, off: Int) = ((b[off].toInt() and 0xFF) shl 8) or (b[off + 1].toInt() and 0xFF)

        /** The first question's name and the offset just after its type and class. */
        private fun questionOf(dns: ByteArray): Pair<String, Int>? {
            val labels = mutableListOf<String>()
            var i = 12
            while (i < dns.size) {
                val len = dns[i].toInt() and 0xFF
                if (len == 0) return if (i + 5 <= dns.size && labels.isNotEmpty()) labels.joinToString(".") to i + 5 else null
                if (len > 63 || i + 1 + len > dns.size) return null
                labels += String(dns, i + 1, len, Charsets.US_ASCII)
                i += 1 + len
            }
            return null
        }

        /** The reply as an IPv4/UDP packet, addresses and ports swapped from the query's. */
        private fun udpPacket(query: ByteArray, ihl: Int, dns: ByteArray): ByteArray {
            val out = ByteArray(28 + dns.size)
            val put16 = { off: Int, v: Int -> out[off] = (v ushr 8).toByte(); out[off + 1] = v.toByte() }
            out[0] = 0x45; put16(2, out.size); out[6] = 0x40; out[8] = 64; out[9] = 17
            query.copyInto(out, 12, 16, 20); query.copyInto(out, 16, 12, 16)
            put16(20, 53); put16(22, u16(query, ihl)); put16(24, 8 + dns.size)
            var sum = 0
            for (i in 0 until 20 step 2) sum += u16(out, i)
            while (sum > 0xFFFF) sum = (sum and 0xFFFF) + (sum ushr 16)
            put16(10, sum.inv() and 0xFFFF)
            dns.copyInto(out, 28)
            return out
        }
    }
}
