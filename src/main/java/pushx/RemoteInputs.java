/*
 * Holds one text input for a notification action and converts an array of them into the platform's
 * RemoteInput objects. toRemoteInputs builds one RemoteInput per element, keeping the same order.
 */
package pushx;

import android.app.RemoteInput;
import android.os.Bundle;

/**
 * A text input of a notification action, turned into the platform's RemoteInput.
 */
public final class RemoteInputs {
    final String resultKey;
    final CharSequence label;
    final CharSequence[] choices;
    final boolean allowFreeFormInput;
    final Bundle extras;

    public RemoteInputs(String resultKey, CharSequence label, CharSequence[] choices, boolean allowFreeFormInput, Bundle extras) {
        this.resultKey = resultKey;
        this.label = label;
        this.choices = choices;
        this.allowFreeFormInput = allowFreeFormInput;
        this.extras = extras;
    }

    /**
     * The result has the same length as the input, so an empty array gives an empty array. Null
     * extras become an empty Bundle before addExtras is called.
     */
    static RemoteInput[] toRemoteInputs(RemoteInputs[] inputs) {
        RemoteInput[] result = new RemoteInput[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            RemoteInputs input = inputs[i];
            result[i] = new RemoteInput.Builder(input.resultKey).setLabel(input.label).setChoices(input.choices)
                    .setAllowFreeFormInput(input.allowFreeFormInput).addExtras(input.extras == null ? new Bundle() : input.extras).build();
        }
        return result;
    }
}
