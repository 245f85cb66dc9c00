/*
 * Requests several runtime permissions in one activity result. createIntent puts the permission
 * names into the request intent, and parseResult turns the returned names and grant codes into a
 * map from each name to whether it was granted.
 */
package permission

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

class MultiplePermissionsContract : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
    override fun createIntent(context: Context, input: Array<String>): Intent {
        return Intent(ActivityResultContracts.RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS)
            .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
        // A result other than RESULT_OK, or a missing intent, gives an empty map rather than a map
        // of denials.
        if (resultCode != Activity.RESULT_OK) return mapOf()
        if (intent == null) return mapOf()

        // grab the results from the two extras, zip them and make a map
        val permissions = intent.getStringArrayExtra(
            "androidx.activity.result.contract.extra.PERMISSIONS")
        val grantResults = intent.getIntArrayExtra(
            "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")

        // If either extra is missing, the map is empty. zip stops at the shorter array, and a
        // repeated name keeps its last value; for example, names [A, B] with codes [GRANTED,
        // DENIED] give {A=true, B=false}.
        return if (grantResults == null || permissions == null) {
            mapOf()
        } else grantResults.map { it == PackageManager.PERMISSION_GRANTED }
            .zip(permissions.toList())
            .associateBy({ it.second }, { it.first })
    }

    companion object
}
