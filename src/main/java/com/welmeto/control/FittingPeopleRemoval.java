/*
 * Deletes people together with their records as one step, returning the number removed, 0 when
 * none of the ids exist, or -1 when nothing changed. Edits are made on copies rebuilt from
 * exported JSON and handed to storage.commit with the new selection and latest snapshot. Only
 * after a successful commit are the live store and history reloaded from those copies.
 */
package com.welmeto.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class FittingPeopleRemoval {
    interface Storage {
        boolean commit(String peopleJson, String historyJson,
                       long nextSelectedId, String nextLatestProfileJson);
    }

    static int remove(FittingPersonStore store, FittingRecordHistory history,
                      Collection<Long> requestedIds, long selectedId, Storage storage) {
        // Ids that are null or unknown are ignored rather than failing the call.
        if (requestedIds == null || requestedIds.isEmpty()) return 0;
        List<Long> peopleToDelete = new ArrayList<>();
        List<Long> recordsToDelete = new ArrayList<>();
        for (Long rawId : requestedIds) {
            if (rawId != null && store.find(rawId) != null) peopleToDelete.add(rawId);
        }
        if (peopleToDelete.isEmpty()) return 0;
        for (FittingRecordHistory.Entry entry : history.entries()) {
            // Demo records and records with no person are never deleted here.
            if (entry.demo || entry.personId <= 0L
                    || !peopleToDelete.contains(entry.personId)) continue;
            if (!history.canDelete(entry.id)) {
                // One protected record blocks the whole removal.
                return -1;
            }
            recordsToDelete.add(entry.id);
        }
        FittingPersonStore nextStore = new FittingPersonStore();
        nextStore.load(store.exportJson());
        FittingRecordHistory nextHistory = new FittingRecordHistory();
        nextHistory.load(history.exportJson(), "");
        nextStore.deleteSelected(peopleToDelete);
        nextHistory.deleteSelected(recordsToDelete);
        FittingRecordHistory.Entry latest = nextHistory.latestReal();
        // A selection that was just deleted becomes 0.
        long nextSelected = nextStore.find(selectedId) == null ? 0L : selectedId;
        if (!storage.commit(nextStore.exportJson(), nextHistory.exportJson(), nextSelected,
                latest == null ? "" : latest.snapshot)) {
            return -1;
        }
        // Reloading only after commit keeps memory in step with storage when commit fails.
        store.load(nextStore.exportJson());
        history.load(nextHistory.exportJson(), "");
        return peopleToDelete.size();
    }

    private FittingPeopleRemoval() {
    }
}
