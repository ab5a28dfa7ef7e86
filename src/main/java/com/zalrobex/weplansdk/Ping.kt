/*
 * Groups the ping data types: the per-run packet, round-trip and jitter summaries, and one record
 * per echo reply.
 */
package com.zalrobex.weplansdk

/** A ping measurement: its summary figures and the single echo records. */
interface Ping {

    interface PingInfo {
        /** Packets sent and received, loss in percent and total time in ms. */
        interface PingPacket {
            val transmitted: Int
            val received: Int
            val loss: Double
            val time: Int
        }

        /** Round-trip times in ms. */
        interface PingSummary {
            val min: Double
            val max: Double
            val avg: Double
            val mDev: Double
        }

        /** Jitter in ms; -1 where unknown. */
        interface PingJitter {
            /**
             * -1 in any jitter field means unknown, so check for it before averaging or comparing.
             */
            val min: Double
            val max: Double
            val avg: Double
        }
    }

    /** One echo reply. */
    interface PingRecord {
        val url: String
        val ip: String
        val icmpSeq: Int
        val ttl: Int
        val time: Double

        /**
         * Packet size is a method, not a property like the other record fields.
         */
        fun getPacketSize(): Int
    }
}
