package constraints;

import androidx.work.impl.constraints.ConstraintsState;
import androidx.work.impl.constraints.OnConstraintsStateChangedListener;
import androidx.work.impl.constraints.WorkConstraintsTracker;
import androidx.work.impl.model.WorkGenerationalId;
import androidx.work.impl.model.WorkSpec;

import java.util.HashMap;
import java.util.Map;

import kotlinx.coroutines.Job;
import workimpl.WorkerRunner;

/**
 * Stand-in for WorkManager's internal SystemForegroundDispatcher: the specs whose constraints it
 * tracks and the job tracking each.
 */
public final class ConstraintMonitor implements OnConstraintsStateChangedListener {
    public WorkService workService;
    public final Object lock = new Object();
    public final Map<WorkGenerationalId, WorkSpec> specs = new HashMap<>();
    public final Map<WorkGenerationalId, Job> jobs = new HashMap<>();
    public WorkConstraintsTracker trackers;
    public Object executors;

    @Override
    public void onConstraintsStateChanged(WorkSpec spec, ConstraintsState state) {
    }

    /**
     * Stand-in for WorkManager's internal WorkManagerImpl.
     */
    public static final class WorkService {
        public Processor processor;
    }

    /**
     * Stand-in for WorkManager's internal Processor: the runners of the running work, by spec id.
     */
    public static final class Processor {
        public final Object lock = new Object();
        public final Map<String, WorkerRunner> runners = new HashMap<>();

        public WorkerRunner findRunner(String workSpecId) {
            return runners.get(workSpecId);
        }
    }
}
