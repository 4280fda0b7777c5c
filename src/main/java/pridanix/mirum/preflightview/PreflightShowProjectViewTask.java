package pridanix.mirum.preflightview;

/******************************
 * class: PreflightShowProjectViewTask
 *
 * this is the runnable for running on the main ui thread
 * whenever there is an update.
 ******************************/

class PreflightShowProjectViewTask implements Runnable {

    final PreflightProjectsFragment fragment;

    PreflightShowProjectViewTask(PreflightProjectsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Posted to the UI thread, where the views may be changed. The fragment is held until the
        // task runs.
        fragment.showProjectView();
    }
}
