/*
 * Encodes and checks the usage-term command. parse turns a 24-byte device reply into a Snapshot
 * only when every field fits the mode and state rules. setting builds the 10-value request holding
 * the mode, the target start time and the window length. Rental and trial carry a UTC window
 * inside MIN_UTC..MAX_UTC, while normal and region-unauthorized carry none. countdownSetting and
 * presetEnd derive a window from a start time plus a length.
 */
package com.welmeto.control;

import java.util.TimeZone;

/** Device usage-term protocol: usage mode plus a UTC activation window. */
public final class UsageTermProtocol {
    public static final int COMMAND = 0x238;
    public static final int NORMAL = 0;
    public static final int RENTAL = 1;
    public static final int TRIAL = 2;
    public static final int REGION_UNAUTHORIZED = 3;
    /**
     * ACTIVE and CAPABILITY_QUERY also serve as the two accepted values of reply byte 3 in parse.
     */
    public static final int ACTIVE = 1;
    public static final int EXPIRED = 2;
    public static final int CAPABILITY_QUERY = 3;
    public static final int NOT_STARTED = 4;
    public static final int CLOCK_ERROR = 3;
    public static final int STORAGE_ERROR = 5;
    public static final long MIN_UTC = 946_684_800L;          // 2000-01-01Z
    public static final long MAX_UTC = 4_102_444_799L;        // 2099-12-31Z
    /**
     * A null snapshot counts as unsupported.
     */
    public static boolean regionSupported(Snapshot s) { return s != null && s.maxMode >= REGION_UNAUTHORIZED; }
    private UsageTermProtocol() { }

    public static final class Snapshot {
        public final int mode, state, maxMode; public final long startUtc, endUtc, totalSeconds, nowUtc, remainingSeconds;
        public final int remainingDays;
        public final int shutdownSeconds;
        private Snapshot(byte[] p) {
            // maxMode becomes REGION_UNAUTHORIZED when bit 1 of byte 3 is set (byte value 3) or
            // the reported mode is already region lock; otherwise it is TRIAL. Times are
            // big-endian 4-byte fields at offsets 4, 8, 12 and 16, counts are 2-byte fields at 20
            // and 22, and endUtc is derived as start plus total.
            mode=p[1]&255; state=p[2]&255; maxMode=(p[3]&2)!=0||(mode==REGION_UNAUTHORIZED)?REGION_UNAUTHORIZED:TRIAL;
            startUtc=be32(p,4); totalSeconds=be32(p,8); endUtc=startUtc+totalSeconds;
            nowUtc=be32(p,12); remainingSeconds=be32(p,16);
            remainingDays = (p[20]&255) << 8 | (p[21]&255);
            shutdownSeconds = (p[22]&255) << 8 | (p[23]&255);
        }
        public boolean matches(int wantMode, long wantStart, long wantEnd) {
            return mode == wantMode && startUtc == wantStart && endUtc == wantEnd;
        }
    }
    /**
     * The value is built in a long, so a top byte of 0x80 or more stays positive, up to
     * 4294967295.
     */
    private static long be32(byte[] p,int o){return((long)(p[o]&255)<<24)|((long)(p[o+1]&255)<<16)|((p[o+2]&255)<<8)|(p[o+3]&255);}
    /**
     * Writes the low 32 bits as four big-endian byte values; for example, 604800 becomes 0, 9, 58,
     * 128.
     */
    private static void put32(int[]out,int o,long v){for(int i=0;i<4;i++)out[o+i]=(int)((v>>>(24-8*i))&255);}
    public static boolean timed(int mode){return mode == RENTAL || mode == TRIAL;}
    /**
     * A timed mode needs MIN_UTC <= start < end <= MAX_UTC. An untimed mode needs both ends to be
     * 0, and a mode outside 0 to 3 always fails.
     */
    public static boolean validWindow(int mode,long start,long end){
        if(mode<0||mode>REGION_UNAUTHORIZED) return false;
        if(!timed(mode)) return start==0&&end==0;
        return start>=MIN_UTC&&end<=MAX_UTC&&end>start;
    }
    public static int[] setting(int mode,long targetUtc,long start,long end){
        if(!validWindow(mode,start,end)||(timed(mode)&&(start!=targetUtc||targetUtc<MIN_UTC||targetUtc>MAX_UTC))
                || (mode == REGION_UNAUTHORIZED && targetUtc != 0)) throw new IllegalArgumentException("Invalid usage term");
        // Layout is a lead value of 2, the mode, four bytes of target (0 when untimed) and four
        // bytes of end minus start.
        int[]p=new int[10];p[0]=2;p[1]=mode;
        put32(p,2,timed(mode)?targetUtc:0);put32(p,6,end-start);return p;
    }
    /** The only wire encoding for a duration: Start=Target=now and End-Start=total. */
    public static int[] countdownSetting(int mode, long nowUtc, long durationSeconds) {
        if (mode == NORMAL) return setting(mode, 0, 0, 0);
        if (mode == REGION_UNAUTHORIZED) {
            if (durationSeconds != 0) throw new IllegalArgumentException("Region lock has no duration");
            return setting(mode, 0, 0, 0);
        }
        // Comparing against MAX_UTC minus the duration keeps the end within MAX_UTC without
        // computing a sum that could overflow.
        if (durationSeconds <= 0 || durationSeconds > 3_155_759_999L
                || nowUtc > MAX_UTC - durationSeconds) throw new IllegalArgumentException("Invalid countdown");
        return setting(mode, nowUtc, nowUtc, nowUtc + durationSeconds);
    }
    /** Seconds left in the timed window; -1 when not time-limited or when the device reports an error. */
    public static long remainingSeconds(Snapshot s) {
        // A null snapshot also yields -1.
        if (s == null || s.mode == NORMAL || s.state == CLOCK_ERROR || s.state == STORAGE_ERROR) return -1;
        if (s.state == EXPIRED) return 0;
        return s.remainingSeconds;
    }
    /**
     * Returns null unless the reply is exactly 24 bytes, byte 0 is 2, the mode is at most 3, the
     * state is at most 5 and byte 3 is 1 or 3.
     */
    public static Snapshot parse(byte[]p){if(p==null||p.length!=24||p[0]!=2||(p[1]&255)>REGION_UNAUTHORIZED||(p[2]&255)>STORAGE_ERROR||(p[3]!=ACTIVE&&p[3]!=CAPABILITY_QUERY))return null;
     Snapshot s=new Snapshot(p);
     if(s.shutdownSeconds>180||(s.nowUtc!=0&&(s.nowUtc<MIN_UTC||s.nowUtc>MAX_UTC)))return null;
     // STORAGE_ERROR is exempt from the window check and the remaining-time check.
     if(s.state!=STORAGE_ERROR&&!validWindow(s.mode,s.startUtc,s.endUtc))return null;
     if(s.state!=STORAGE_ERROR&&s.remainingSeconds>s.totalSeconds)return null;
     if(s.mode==REGION_UNAUTHORIZED&&(s.startUtc!=0||s.totalSeconds!=0||s.remainingSeconds!=0||s.remainingDays!=0
             ||(s.state!=EXPIRED&&s.state!=STORAGE_ERROR)))return null;
     if(s.state==NORMAL&&(s.mode!=NORMAL||s.remainingDays!=0||s.shutdownSeconds!=0))return null;
     // remainingDays must equal remainingSeconds rounded up to whole days: 90000 seconds gives
     // (90000 + 86399) / 86400 = 2.
     if(s.state==ACTIVE&&(s.mode==NORMAL||s.remainingSeconds==0
             ||s.remainingDays!=(s.remainingSeconds+86399)/86400||s.shutdownSeconds!=0))return null;
     if(s.state==EXPIRED&&(s.remainingDays!=0||s.remainingSeconds!=0))return null;
     return s;}
    /** Computes an end timestamp for a named duration; the zone is not used. */
    public static long presetEnd(long startUtc, int preset, TimeZone ignoredLocalZone) {
        // Presets 0, 1 and 2 give 7, 30 and 365 days, so preset 0 adds 604800 seconds. The end is
        // checked as a rental window, so an out-of-range start also throws.
        long days = preset == 0 ? 7 : preset == 1 ? 30 : preset == 2 ? 365 : 0;
        if (days == 0) throw new IllegalArgumentException("Unknown duration");
        long end = startUtc + days * 86_400L;
        if (!validWindow(RENTAL, startUtc, end)) throw new IllegalArgumentException("Date out of range");
        return end;
    }
}
