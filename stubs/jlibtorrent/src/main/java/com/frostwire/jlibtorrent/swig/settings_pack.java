/*
 * Stands in for com.frostwire.jlibtorrent.swig (the launcher calls it; no registry serves its native
 * library): the names of the session's settings, handed on to libtorrent4j's.
 */
package com.frostwire.jlibtorrent.swig;

/**
 * Unlike jlibtorrent's settings_pack, which holds setting values and offers set_int, set_bool and
 * set_str, this class holds nothing and only names a few settings, each taking its swigValue from
 * libtorrent4j's setting of the same name.
 */
public class settings_pack {

    public enum int_types {
        max_http_recv_buffer_size(org.libtorrent4j.swig.settings_pack.int_types.max_http_recv_buffer_size),
        alert_queue_size(org.libtorrent4j.swig.settings_pack.int_types.alert_queue_size);

        private final org.libtorrent4j.swig.settings_pack.int_types type;

        int_types(org.libtorrent4j.swig.settings_pack.int_types type) {
            this.type = type;
        }

        public int swigValue() {
            return type.swigValue();
        }
    }

    public enum bool_types {
        auto_sequential(org.libtorrent4j.swig.settings_pack.bool_types.auto_sequential),
        ban_web_seeds(org.libtorrent4j.swig.settings_pack.bool_types.ban_web_seeds),
        announce_to_all_trackers(org.libtorrent4j.swig.settings_pack.bool_types.announce_to_all_trackers),
        announce_to_all_tiers(org.libtorrent4j.swig.settings_pack.bool_types.announce_to_all_tiers),
        enable_dht(org.libtorrent4j.swig.settings_pack.bool_types.enable_dht),
        enable_incoming_tcp(org.libtorrent4j.swig.settings_pack.bool_types.enable_incoming_tcp),
        enable_incoming_utp(org.libtorrent4j.swig.settings_pack.bool_types.enable_incoming_utp),
        enable_outgoing_tcp(org.libtorrent4j.swig.settings_pack.bool_types.enable_outgoing_tcp),
        enable_outgoing_utp(org.libtorrent4j.swig.settings_pack.bool_types.enable_outgoing_utp);

        private final org.libtorrent4j.swig.settings_pack.bool_types type;

        bool_types(org.libtorrent4j.swig.settings_pack.bool_types type) {
            this.type = type;
        }

        public int swigValue() {
            return type.swigValue();
        }
    }

    public enum string_types {
        listen_interfaces(org.libtorrent4j.swig.settings_pack.string_types.listen_interfaces);

        private final org.libtorrent4j.swig.settings_pack.string_types type;

        string_types(org.libtorrent4j.swig.settings_pack.string_types type) {
            this.type = type;
        }

        public int swigValue() {
            return type.swigValue();
        }
    }
}
