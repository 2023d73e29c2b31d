package ai.cyber3.app

import ai.cyber3.stub.EdgeStandIn
import android.content.Intent
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    @get:Rule val setup = AppSetup()

    /** An IPv4/UDP DNS query for [name] from 10.111.0.1:40000 to the announced DNS server. */
    private fun query(name: String, id: Int): ByteArray {
        // DNS header: the id in big-endian order, flags 0x0100, one question and no other records.
        // The name follows as length-prefixed labels with type A and class IN, so "exemplu.ro"
        // becomes 7 exemplu 2 ro 0.
        val q = byteArrayOf((id ushr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) +
            name.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() }.toByteArray() + byteArrayOf(0, 0, 1, 0, 1)
        // UDP header: port 40000 (0x9c40) to port 53, with length 8 plus the query and a zero
        // checksum. The length is one byte, so the query must stay under 248 bytes.
        val udp = byteArrayOf(0x9c.toByte(), 0x40, 0, 53, 0, (8 + q.size).toByte(), 0, 0)
        // A 20-byte IPv4 header with TTL 64, protocol 17 (UDP) and no checksum. The DNS data
        // therefore starts at offset 28 and the question at 40.
        return byteArrayOf(0x45, 0, 0, (28 + q.size).toByte(), 0, 0, 0, 0, 64, 17, 0, 0, 10, 111, 0, 1, 10, 111, 0, 2) + udp + q
    }

    private fun service(): DnsFilterVpnService {
        BundleCache(app).write(EdgeStandIn.bundle(), "v")
        return Robolectric.buildService(DnsFilterVpnService::class.java).create().get()
    }

    @Test fun listedDomainIsAnsweredWithNxdomainAndCounted() {
        val packet = query("colet-posta-ro.top", 0x1234)
        val reply = service().handlePacket(packet)!!
        // Bytes 12 to 16 of the query (its source address) become bytes 16 to 20 of the reply (its
        // destination). Bytes 22 and 23 are the reply's destination port, 40000.
        assertArrayEquals(packet.copyOfRange(12, 16), reply.copyOfRange(16, 20))          // back to the asker
        assertEquals(listOf(0x9c, 0x40), listOf(reply[22].toInt() and 0xFF, reply[23].toInt() and 0xFF))
        val dns = reply.copyOfRange(28, reply.size)
        assertEquals(listOf(0x12, 0x34), listOf(dns[0].toInt() and 0xFF, dns[1].toInt() and 0xFF))
        // The low four bits of the fourth DNS byte are the RCODE, and 3 means NXDOMAIN.
        assertEquals(3, dns[3].toInt() and 0x0F)                                           // NXDOMAIN
        assertArrayEquals(packet.copyOfRange(40, packet.size), dns.copyOfRange(12, dns.size))  // same question
        assertEquals(1, VpnState.blocked(app))
    }

    @Test fun otherQueriesGoToTheNetworkDnsAndTheReplyComesBackUnchanged() {
        val upstream = DatagramSocket(0, InetAddress.getLoopbackAddress())
        val answer = byteArrayOf(0x43, 0x21, 0x81.toByte(), 0x80.toByte()) + ByteArray(8) { 7 }
        var asked = ""
        thread {
            val p = DatagramPacket(ByteArray(512), 512); upstream.receive(p)
            // Offset 13 skips the 12-byte header and the label length 7, so the thread records the
            // first label.
            asked = String(p.data, 13, 7)
            upstream.send(DatagramPacket(answer, answer.size, p.socketAddress))
        }
        // Sends forwarded queries to the local socket instead of the network's DNS.
        val vpn = service().apply { this.upstream = InetSocketAddress(upstream.localAddress, upstream.localPort) }
        val reply = vpn.handlePacket(query("exemplu.ro", 0x4321))!!
        assertEquals("exemplu", asked)
        assertArrayEquals(answer, reply.copyOfRange(28, reply.size))
        assertEquals(0, VpnState.blocked(app))
        upstream.close()
    }

    @Test fun bumpsFromSeveralThreadsAreAllCounted() {
        (1..4).map { thread { repeat(300) { VpnState.bump(app) } } }.forEach { it.join() }
        assertEquals(1200, VpnState.blocked(app))
    }

    @Test fun startWithoutATunLeavesProtectionOff() {
        // The service is started with an empty intent and no tun, and protection must stay off
        // both after the start and after destroy.
        val controller = Robolectric.buildService(DnsFilterVpnService::class.java, Intent()).create().startCommand(0, 1)
        assertFalse(VpnState.isActive(app))
        controller.destroy()
        assertFalse(VpnState.isActive(app))
    }
}
