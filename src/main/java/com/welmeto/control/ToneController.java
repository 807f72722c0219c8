/*
 * Reads, applies and restores two-sided tone settings through a request-and-reply exchange with a
 * device, keeping one request in flight at a time. Public calls such as load, apply, readPreset
 * and restorePreset check state, take a new token, fill the pending queue and call advance, which
 * sends the head of the queue. receive matches each reply to the waiting request by command and
 * token, stores read fields and moves on; finishRead checks the assembled result once the queue
 * drains. A write ends with a commit whose acknowledgement starts a readback that must match what
 * was written. tick resends a silent request once before failing, and fail, restoreFailed and
 * disconnect each clear the shared request state.
 */
package com.welmeto.control;

import java.util.ArrayDeque;

final class ToneController {
    /**
     * Callbacks to the transport and the UI. When presetHint returns null, presetContent falls
     * back to built-in slot defaults.
     */
    interface Host {
        boolean ready();
        long now();
        void send(int[] packet);
        void cancelQueued(int token);
        void saved(ToneSettings settings, int mask, boolean toFavorite);
        void changed();
        default void cached(ToneSettings settings){}
        default void preset(ToneSettings settings, int mask) {}
        default void presetCached(int slot, ToneSettings settings) {}
        default ToneSettings presetHint(int slot) { return null; }
        default String firmware(){ return ""; }
        default void presetRestored(int slot, int mask, boolean ok, String reason) {}
    }
    private final Host host;
    /**
     * Settings believed to match the device, or null while the state is uncertain, which keeps
     * available() false. Its revision goes into every write header.
     */
    ToneSettings confirmed;
    private ToneSettings reading;
    /**
     * Settings being written; non-null from apply or restorePreset until the readback finishes or
     * fails.
     */
    private ToneSettings target;
    /**
     * Content predicted locally; it replaces a full read when the device hash agrees with it.
     */
    private ToneSettings expected;
    private final ArrayDeque<int[]> pending = new ArrayDeque<>();
    /**
     * The sent request awaiting its reply; non-null means busy() is true and new operations are
     * refused.
     */
    private int[] waiting;
    private long deadline;
    private int retries;
    /**
     * Starts in 1..32768; replies carrying any other token are ignored.
     */
    private int token = (int)(System.nanoTime() & 0x7fff) + 1;
    /**
     * Bit 0 selects side 0 and bit 1 selects side 1, so valid masks are 1..3.
     */
    private int mask;
    /**
     * One bit per band field 0..5, so 0x3f means all six band replies arrived.
     */
    private int readMask;
    private int previewMask;
    private boolean readExtra;
    private boolean verifying;
    /**
     * 0xff means the current state; 0..5 is a preset slot.
     */
    private int readSlot = 0xff;
    private boolean favorite;
    private boolean quickCheck;
    private int localHashMatch; // 0 unknown, 1 matched, -1 mismatched
    private int restoreSlot = -1;
    /**
     * Set once the restore commit is acknowledged; after that a failure no longer sends 0x09.
     */
    private boolean restoreCommitted;
    boolean known;
    boolean supported=true;
    String message="等待读取";
    ToneController(Host host){this.host=host;}
    boolean busy(){return waiting!=null;}
    boolean available(){return host.ready() && known && supported && confirmed!=null;}
    /**
     * Wraps at 16 bits and skips 0, e.g. 0xffff becomes 1.
     */
    private int nextToken(){token=(token+1)&0xffff;if(token==0)token=1;return token;}
    /**
     * Lays out command, token high byte, token low byte, then values; with token 0x1234,
     * request(0x05,2,0xff) gives [5,0x12,0x34,2,0xff].
     */
    private int[] request(int command,int... values){int[]packet=new int[values.length+3];packet[0]=command;packet[1]=token>>8;packet[2]=token&0xff;System.arraycopy(values,0,packet,3,values.length);return packet;}

    /**
     * During a restore this only reports the failure; otherwise known is true with supported
     * false, so available() stays false until supported is set again.
     */
    private void unsupported(){
        if(restoreSlot>=0){restoreFailed("unsupported reply");return;}
        supported=false;
        known=true;
        fail("请更新设备固件，以使用完整音色调节");
    }
    /**
     * Checks the firmware string the host reports; load runs it before reading and tick runs it
     * while a request waits.
     */
    private boolean rejectKnownOldFirmware(){
        if(!ToneSettings.firmwareNeedsUpgrade(host.firmware()))return false;
        unsupported();
        return true;
    }
    void load(){
        if(busy()||!host.ready()||rejectKnownOldFirmware())return;
        target=null;
        verifying=false;
        startRead(0xff);
    }
    /**
     * Seeds confirmed from a hashed copy before any device read. known stays false, so controls
     * remain disabled, but the next load can use the quick hash check against it.
     */
    void restore(ToneSettings settings){
        if(busy()||known||confirmed!=null||settings==null||!settings.valid()||!settings.hashed())return;
        confirmed=settings.copy();
        confirmed.revision=0;
        host.changed();
    }
    boolean readPreset(int slot,int mask){
        // Accepts slots 0..5 and masks 1..3 only; previewMask is later handed to host.preset.
        if(busy()||!host.ready()||!known||confirmed==null||!supported||slot<0||slot>=6||mask<=0||(mask&~3)!=0)return false;
        target=null;
        verifying=false;
        previewMask=mask;
        startRead(slot);
        return true;
    }
    /**
     * The header is always queued first because band replies are checked against the preset it
     * reports.
     */
    private void startRead(int slot){
        nextToken();
        pending.clear();
        reading=new ToneSettings();
        readMask=0;
        readExtra=false;
        readSlot=slot;
        // A quick check reads only header and hash and keeps confirmed if they match; this applies
        // to plain loads of the current state, not to post-write verification.
        quickCheck=slot==0xff&&!verifying&&confirmed!=null&&confirmed.hashed();
        expected=quickCheck?null:expectedContent(slot);
        pending.add(request(0x05,slot,0xff));
        if(quickCheck||expected!=null)pending.add(request(0x05,slot,0xfd));
        else queueFullRead(slot);
        // A restore keeps its message unchanged while reading back.
        if(restoreSlot<0)message=verifying?"正在确认音色":slot<6?"正在读取所选音色":"正在读取音色";
        advance();
    }

    /**
     * Queues eight requests: extras, then bands 0..5.
     */
    private void queueFullRead(int slot){
        pending.add(request(0x05,slot,0xfe));
        for(int sub=0;sub<6;sub++)pending.add(request(0x05,slot,sub));
    }

    private ToneSettings expectedContent(int slot){
        // Predictions are only trusted after a local hash has matched a device hash and the device
        // reports hash capability.
        if(localHashMatch<=0||confirmed==null||(confirmed.capabilities&ToneSettings.CAP_CONTENT_HASH)==0)return null;
        ToneSettings item;
        if(slot<6)item=presetContent(slot);
        else if(verifying&&target!=null){
            item=confirmed.copy();
            item.activeMask|=mask;
            for(int side=0;side<2;side++)
                if((mask&(1<<side))!=0){
                    item.preset[side]=target.preset[side];
                    item.shiftQ1[side]=target.shiftQ1[side];
                    item.offset[side]=target.offset[side].clone();
                }
        } else return null;
        item.capabilities=confirmed.capabilities;
        // Computed locally for comparison with the device hash from the 0xfd reply.
        item.contentHash=item.localHash();
        return item;
    }

    private ToneSettings presetContent(int slot){
        ToneSettings item=host.presetHint(slot);
        // A hint is used only if it is valid and places both sides on this slot.
        if(item==null||!item.valid()||item.activeMask!=3||item.preset[0]!=slot||item.preset[1]!=slot){
            item=new ToneSettings();
            item.activeMask=3;
            for(int side=0;side<2;side++){
                item.preset[side]=slot;
                item.offset[side]=ToneSettings.preset(slot);
                item.shiftQ1[side]=ToneSettings.presetDefaultShiftQ1(slot);
            }
        }
        // Cleared in both the hinted and the built item.
        item.legacy[0]=item.legacy[1]=0;
        return item;
    }

    private void noteLocalHash(ToneSettings loaded){
        // Once a mismatch is seen, localHashMatch stays at -1 until disconnect resets it. A negative
        // contentHash means no hash was read.
        if(loaded!=null&&loaded.contentHash>=0&&localHashMatch>=0)
            localHashMatch=loaded.localHash()==loaded.contentHash?1:-1;
    }

    /**
     * Runs after a verified apply. Each slot used by a written side gets one cached item, so two
     * sides on the same slot merge into it.
     */
    private void rememberPresets(){
        for(int slot=0;slot<6;slot++){
            ToneSettings item=null;
            for(int side=0;side<2;side++)
                if((mask&(1<<side))!=0&&confirmed.preset[side]==slot){
                    if(item==null)item=presetContent(slot);
                    item.offset[side]=confirmed.offset[side].clone();
                    item.shiftQ1[side]=confirmed.shiftQ1[side];
                }
            if(item!=null)host.presetCached(slot,item);
        }
    }

    private boolean quickMatch(){
        return confirmed!=null&&reading.contentHash==confirmed.contentHash
                &&reading.activeMask==confirmed.activeMask&&reading.preset[0]==confirmed.preset[0]&&reading.preset[1]==confirmed.preset[1];
    }
    boolean apply(ToneSettings settings,int mask,boolean favorite){
        if(busy()||!host.ready()||!known||!supported||confirmed==null||settings==null||!settings.valid()||mask<=0||(mask&~3)!=0)return false;
        // Leaves all request state untouched; only the message changes.
        if(!settings.fitsDevice(confirmed,mask)){message="请更新设备固件，以使用完整音色调节";host.changed();return false;}
        target=settings.copy();
        this.mask=mask;
        this.favorite=favorite;
        verifying=false;
        nextToken();
        pending.clear();
        queueWrite(favorite?1:0);
        message="正在应用音色";
        advance();
        return true;
    }
    /**
     * action is 0 for apply, 1 for favorite, 2 for preset restore. Mask 3 queues 1+6+1 = 8
     * packets, and mask 2 queues 5.
     */
    private void queueWrite(int action){
        pending.add(request(0x06,mask,confirmed.revision>>8,confirmed.revision&0xff,action));
        for(int side=0;side<2;side++) if((mask&(1<<side))!=0)for(int band=0;band<3;band++){
            // Field index is side*3+band, e.g. side 1 band 2 gives field 5 and offsets 8..11.
            int[]packet=new int[7];packet[0]=side*3+band;packet[1]=target.preset[side];packet[2]=target.shiftQ1[side]&0xff;
            for(int value=0;value<4;value++)packet[3+value]=target.offset[side][band*4+value]&0xff;
            pending.add(request(0x07,packet));
        }
        pending.add(request(0x08));
    }

    boolean canRestorePresets(){
        return confirmed!=null&&(confirmed.capabilities&ToneSettings.CAP_PRESET_SLOTS)!=0;
    }

    boolean restorePreset(ToneSettings settings,int mask){
        if(busy()||!host.ready()||!known||!supported||!canRestorePresets()||settings==null||!settings.valid()||mask<=0||(mask&~3)!=0)return false;
        int slot=-1;
        // Every selected side must name the same slot below 6, e.g. mask 3 with presets 2 and 4 is
        // refused.
        for(int side=0;side<2;side++)
            if((mask&(1<<side))!=0){
                if(settings.preset[side]>=6||(slot>=0&&settings.preset[side]!=slot))return false;
                slot=settings.preset[side];
            }
        if(!settings.fitsDevice(confirmed,mask))return false;
        target=settings.copy();
        this.mask=mask;
        favorite=false;
        verifying=false;
        restoreSlot=slot;
        restoreCommitted=false;
        nextToken();
        pending.clear();
        queueWrite(2);
        advance();
        return true;
    }

    /**
     * Reports a failed restore to the host without touching device or request state.
     */
    void restoreSkipped(int slot,int mask,String reason){
        host.presetRestored(slot,mask,false,reason);
    }

    private void finishRestore(){
        int slot=restoreSlot;
        int requestedMask=mask;
        // The slot readback must match what was written on the requested sides.
        if(!target.matches(reading,requestedMask)){restoreFailed("slot readback differs");return;}
        ToneSettings content=reading.copy();
        reading=null;
        target=null;
        verifying=false;
        restoreSlot=-1;
        restoreCommitted=false;
        host.presetCached(slot,content);
        host.presetRestored(slot,requestedMask,true,"");
        host.changed();
    }
    private void restoreFailed(String reason){
        int slot=restoreSlot;
        int requestedMask=mask;
        host.cancelQueued(token);
        // Sent only if the commit was not yet acknowledged.
        if(!restoreCommitted&&host.ready())host.send(request(0x09));
        waiting=null;
        pending.clear();
        reading=null;
        target=null;
        expected=null;
        verifying=false;
        quickCheck=false;
        restoreSlot=-1;
        restoreCommitted=false;
        host.presetRestored(slot,requestedMask,false,reason);
        host.changed();
    }

    /**
     * An empty queue means all reads are done, so it hands over to finishRead. Sending a copy
     * keeps the stored packet unchanged for the resend in tick.
     */
    private void advance(){
        waiting=pending.poll();
        retries=0;
        if(waiting==null){finishRead();return;}
        deadline=host.now()+3000;
        host.send(waiting.clone());
        host.changed();
    }

    /**
     * Returns false for replies that do not belong to the waiting request. Payload layout: [0]
     * kind, [1] command, [2..3] token, [4] field, then data.
     */
    boolean receive(int status,byte[]payload){
        int[] request=waiting;
        if(request==null)return false;
        if(payload==null||payload.length<4){
            // Short or missing payload: only the status tells the outcome.
            if(status!=0x00){
                if(status==0x01)unsupported();
                else fail("音色应用未确认，请重新读取后重试");
                return true;
            }
            return false;
        }
        int command=payload[1]&0xff,requestToken=((payload[2]&0xff)<<8)|(payload[3]&0xff);
        if(command!=request[0]||requestToken!=token)return false;
        // A kind 0x01 reply with nonzero status to the header read means the device lacks this
        // feature.
        if(request[0]==0x05&&request[4]==0xff&&(payload[0]&0xff)==0x01&&status!=0x00){unsupported();return true;}
        if((payload[0]&0xff)!=0x02)return false;
        if(status!=0x00){fail("音色应用未确认，请重新读取后重试");return true;}
        if(payload.length<5)return false;
        int field=payload[4]&0xff;
        if(request[0]==0x05){
            // Read replies must be exactly 10 bytes and echo the requested field.
            if(payload.length!=10||field!=request[4])return false;
            if(field==0xff){reading.activeMask=payload[5]&0xff;reading.preset[0]=payload[6]&0xff;reading.preset[1]=payload[7]&0xff;reading.revision=((payload[8]&0xff)<<8)|(payload[9]&0xff);}
            else if(field==0xfe){
                int capabilities=payload[9]&0xff;
                // The low three capability bits must all be set.
                if((capabilities&0x07)!=0x07){unsupported();return true;}
                reading.capabilities=capabilities;
                // Kept as signed bytes, unlike the masked fields.
                reading.shiftQ1[0]=payload[5];
                reading.shiftQ1[1]=payload[6];
                reading.legacy[0]=payload[7]&0xff;
                reading.legacy[1]=payload[8]&0xff;
                readExtra=true;
                // In a full read of the current state, a hash request is appended so the result
                // can be cached as hashed.
                if(readSlot==0xff
                        &&(reading.capabilities&ToneSettings.CAP_CONTENT_HASH)!=0
                        &&reading.contentHash<0)
                    pending.add(request(0x05,readSlot,0xfd));
            }else if(field==0xfd){
                // Unsigned 32-bit big-endian, e.g. bytes 12 34 56 78 give 0x12345678.
                reading.contentHash=((long)(payload[5]&0xff)<<24)
                        |((long)(payload[6]&0xff)<<16)
                        |((long)(payload[7]&0xff)<<8)
                        |(payload[8]&0xffL);
                if(!quickCheck){
                    if(expected!=null){
                        ToneSettings item=expected;
                        expected=null;
                        // On a match the prediction becomes the reading with the header revision,
                        // and the band reads are skipped.
                        if(reading.contentHash==item.contentHash
                                &&reading.activeMask==item.activeMask
                                &&reading.preset[0]==item.preset[0]
                                &&reading.preset[1]==item.preset[1]){
                            item.revision=reading.revision;
                            reading=item;
                            readMask=0x3f;
                            readExtra=true;
                            pending.clear();
                        } else queueFullRead(readSlot);
                    }
                }else{
                    quickCheck=false;
                    // The device still holds confirmed, so only its revision is refreshed.
                    if(quickMatch()){
                        confirmed.revision=reading.revision;
                        supported=true;
                        known=true;
                        noteLocalHash(confirmed);
                        waiting=null;
                        pending.clear();
                        reading=null;
                        message="已读取当前音色";
                        host.cached(confirmed.copy());
                        host.changed();
                        return true;
                    }
                    queueFullRead(readSlot);
                }
            }else{
                // E.g. field 4 gives side 1 band 1 and sets bit 0x10.
                int side=field/3,band=field%3;
                if(reading.preset[side]!=(payload[5]&0xff)){fail("音色回读不一致，请重试");return true;}
                for(int index=0;index<4;index++)reading.offset[side][band*4+index]=(byte)payload[index+6];
                readMask|=1<<field;
            }
        }else if((request[0]==0x06||request[0]==0x07)&&(payload.length!=5||field!=request[3]))return false;
        else if(request[0]==0x08){
            // The commit reply must echo the mask; a readback then replaces the write.
            if(payload.length!=5||field!=mask)return false;
            waiting=null;
            if(restoreSlot>=0){restoreCommitted=true;startRead(restoreSlot);return true;}
            verifying=true;
            startRead(0xff);
            return true;
        }
        advance();
        return true;
    }

    private void finishRead(){
        // fitsDevice(reading,3) checks both sides against the reading's own capabilities.
        if(readMask!=0x3f||!readExtra||reading==null||!reading.valid()||!reading.fitsDevice(reading,3)){fail("音色数据不完整，请重试");return;}
        supported=true;
        known=true;
        noteLocalHash(reading);
        if(readSlot<6){
            if(confirmed==null){fail("请先连接并读取当前音色");return;}
            confirmed.revision=reading.revision;
            // Restores finish by comparing the slot readback, not by previewing it.
            if(restoreSlot>=0){finishRestore();return;}
            host.preset(reading.copy(),previewMask);
            host.presetCached(readSlot,reading.copy());
            message="正在应用音色";
        } else {
            confirmed=reading.copy();
            if(verifying){
                // Any difference on the written sides makes the whole apply fail.
                if(!target.matches(confirmed,mask)){fail("应用后回读不一致，请重试");return;}
                message="音色已应用";
                host.saved(confirmed.copy(),mask,favorite);
                rememberPresets();
            } else message="已读取当前音色";
            // Only hashed settings are cached, since restore accepts nothing else.
            if(confirmed.hashed())host.cached(confirmed.copy());
        }
        reading=null;
        target=null;
        verifying=false;
        host.changed();
    }
    /**
     * Each send gets a deadline of now+3000; the first expiry resends once, the second fails.
     */
    void tick(){
        if(waiting==null)return;
        if(rejectKnownOldFirmware())return;
        long now=host.now();
        if(now<deadline)return;
        // A host that is no longer ready at expiry is treated as a disconnect.
        if(!host.ready()){disconnect();return;}
        if(retries++==0){deadline=host.now()+3000;host.send(waiting.clone());}
        else fail("连接超时，音色状态待确认，请重新读取");
    }
    private void fail(String text){
        if(restoreSlot>=0){restoreFailed(text);return;}
        host.cancelQueued(token);
        // 0x09 is sent only while a write is underway and its commit has not been acknowledged;
        // preview reads have no target.
        if(target!=null&&!verifying&&host.ready())host.send(request(0x09));
        waiting=null;//清除后续待发请求，避免继续向固件写入。
        pending.clear();
        reading=null;
        target=null;
        expected=null;
        verifying=false;
        quickCheck=false;
        confirmed=null;//不确定状态禁用控件，直到重新按硬件读取内容。
        message=text;
        host.changed();
    }
    void disconnect(){
        // A hashed confirmed is kept with revision 0 while known goes false, so the next load can
        // quick-check it.
        ToneSettings retained=confirmed!=null&&confirmed.hashed()
                ?confirmed.copy():null;
        int slot=restoreSlot;
        int requestedMask=mask;
        restoreSlot=-1;
        restoreCommitted=false;
        host.cancelQueued(token);
        waiting=null;
        pending.clear();
        reading=null;
        target=null;
        expected=null;
        verifying=false;
        quickCheck=false;
        // Hash trust is relearned per connection.
        localHashMatch=0;
        confirmed=null;known=false;supported=true;message="连接后读取音色";
        if(retained!=null){
            retained.revision=0;
            confirmed=retained;
        }
        if(slot>=0)host.presetRestored(slot,requestedMask,false,"disconnected");
        host.changed();
    }
    /**
     * Does nothing when idle.
     */
    void cancel(){if(waiting!=null)fail("操作已停止，请重新读取当前音色");}
}
