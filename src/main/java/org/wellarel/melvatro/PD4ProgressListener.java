package org.wellarel.melvatro;

import com.melvatro.ProgressListener;

/**
 * The older API's name for the progress callback; see MELVATRO.monitorProgress().
 */
public interface PD4ProgressListener extends ProgressListener {
}
