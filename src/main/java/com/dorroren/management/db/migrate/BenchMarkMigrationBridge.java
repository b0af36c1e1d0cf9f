/*
 * Migration bridge for benchmark runs: it always reports migration as required, benchmark mode and
 * mocked messages, fixes which steps run and how many items each may process, and times a tail
 * sample of each step. Per-step arrays indexed by MigrationSteps ordinal hold the final item
 * count, a sampling-started flag, a stopwatch and the count at which sampling began. newItem
 * starts a step's stopwatch once the items left before maximumItems fall within resetThreshold,
 * and endStep records the processed total and stops that watch. Benchmark then reads getMessages,
 * getPartialCountMessages and getPartialCountTime to extrapolate.
 */
package com.dorroren.management.db.migrate;

import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLongArray;

import org.apache.commons.lang.time.StopWatch;

import com.dorroren.management.db.migrate.MigrationConstants.MigrationSteps;

/**
 * Migration bridge used for benchmark runs; times a tail sample of each step.
 */
public class BenchMarkMigrationBridge extends LoggingMigrationBridge {
    
    /**
     * Final itemsProcessed per step, written by endStep.
     */
    protected final AtomicLongArray messages = new AtomicLongArray(MigrationSteps.values().length);
    /**
     * 0 until a step's sampling has started, then 1; it stops newItem from restarting the watch
     * and lets endStep stop only a watch that was started.
     */
    protected final AtomicIntegerArray resetCount = new AtomicIntegerArray(MigrationSteps.values().length);
    
    /**
     * One StopWatch per step, each created in the constructor and started at most once.
     */
    protected final StopWatch[] partialMessageCount = new StopWatch[MigrationSteps.values().length];
    /**
     * The currentCount seen when sampling began for each step.
     */
    protected final AtomicLongArray messagesPartial = new AtomicLongArray(MigrationSteps.values().length);
    
    protected final long maximumItems;
    
    /**
     * A value of -1 turns sampling off entirely.
     */
    private final long resetThreshold;
    
    public BenchMarkMigrationBridge(long maximumItems, long resetThreshold) {
        this.resetThreshold = resetThreshold;
        this.maximumItems = maximumItems;
        for(int i = 0; i < this.partialMessageCount.length; i++) {
            this.partialMessageCount[i] = new StopWatch();
        }
    }

    public BenchMarkMigrationBridge(long maximumItems) {
        // By default the last 10000 items before maximumItems are timed.
        this(maximumItems, 10000L);
    }
    
    @Override
    public boolean isDbMigrationRequired() {
        return true;
    }
    
    @Override
    public boolean isBenchMarkMode() {
        return true;
    }

    @Override
    public long maximumItemsToProcess(MigrationSteps step) {
        // Only t_message_recipients and t_message_properties use the caller's maximumItems;
        // t_message is fixed at 100, and the other steps get the constants as they stand.
        switch(step) {
        case index: return -1L;
        case t_document: return 0L;
        case t_dsref: return 0L;
        case t_message: return 100L;
        case t_message_attachments: return 0L;
        case t_message_recipients: return this.maximumItems;
        case t_message_properties: return this.maximumItems;
        case drop: return -1L;
        case t_folder: return -1L;
        case completed: return -1L;
        case t_message_properties_sender_uuid: return 0L;
        }
        // Reached only for a constant not listed above.
        return 0L;
    }
    
    
    @Override
    public boolean skipStep(MigrationSteps step) {
        // Steps returning true are skipped: index, t_document, t_dsref, t_message_attachments and
        // t_message_properties_sender_uuid.
        switch(step) {
            case index: return true;
            case t_document: return true;
            case t_dsref: return true;
            case t_message: return false;
            case t_message_attachments: return true;
            case t_message_recipients: return false;
            case t_message_properties: return false;
            case drop: return false;
            case t_folder: return false;
            case completed: return false;
            case t_message_properties_sender_uuid: return true;
        }
        // Any constant not listed is logged and skipped.
        log.warn("Skipping");
        return true;
    }
    
    @Override
    public void endStep(MigrationSteps step, long itemsProcessed) {
        super.endStep(step, itemsProcessed);
        // Stored so getPartialCountMessages can measure the sample up to the step's end.
        this.messages.set(step.ordinal(), itemsProcessed);
        // A watch that was never started is not stopped, because commons-lang StopWatch.stop
        // throws on a watch that is not running.
        if(this.resetCount.get(step.ordinal()) == 1) {
            log.info("Turn off partial count");
            this.partialMessageCount[step.ordinal()].stop();
        }
    }
    
    public long getMessages(MigrationSteps step) {
        return this.messages.get(step.ordinal());
    }
    
    public long getCount(MigrationSteps step) {
        return this.counts.get(step.ordinal());
    }
    
    
    @Override
    public void newItem(long currentCount, MigrationSteps step) {
        
        if(resetCount.get(step.ordinal()) == 1) return;
        if(resetThreshold == -1) return;
        
        // With maximumItems 250000 and resetThreshold 10000, sampling starts at the first call
        // whose currentCount is at least 240000.
        boolean time = this.maximumItems - currentCount <= resetThreshold;
        
        if(!time) return;
        
        log.info("Start watch for sampling @ " + currentCount);
        this.messagesPartial.set(step.ordinal(), currentCount);
        this.partialMessageCount[step.ordinal()].start();
        
        this.resetCount.set(step.ordinal(), 1);
    }
    
    public long getPartialCountMessages(MigrationSteps step) {
        // Inclusive count: sampling begun at 240000 and a step ending at 250000 give 250000 -
        // 240000 + 1 = 10001. If sampling never began, the start is 0 and the result is the total
        // plus one.
        return getMessages(step)  - this.messagesPartial.get(step.ordinal()) + 1;
    }
    
    public long getPartialCountTime(MigrationSteps step) {
        // Elapsed milliseconds of the tail sample; 0 if the watch was never started.
        return this.partialMessageCount[step.ordinal()].getTime();
    }
    

    @Override
    public boolean mockMessages() {
        return true;
    }
    
}
