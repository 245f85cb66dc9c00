// Stand-in for the cover-screen launcher (secondary home) that hosts the outer-screen widget: renders the
// RemoteViews a provider sends, puts the stub class named by setViewStubClass in place of each stub view, runs the
// methods named by invokeStubMethod on it, sends the widget's click PendingIntents, and keeps what
// ComponentRouter.notifyView delivers.
package com.transsion.secondaryhome;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.RemotableViewMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class CoverScreenHost {
    private static final Map<ComponentName, View> shown = new HashMap<>();

    /** Renders views for provider and keeps the result as that provider's cover-screen view. */
    public static View render(Context context, ComponentName provider, RemoteViews views) {
        Context host = new ContextWrapper(context) {
            private LayoutInflater inflater;

            @Override
            public Object getSystemService(String name) {
                if (!LAYOUT_INFLATER_SERVICE.equals(name)) {
                    return super.getSystemService(name);
                }
                if (inflater == null) {
                    inflater = LayoutInflater.from(getBaseContext()).cloneInContext(this);
                    inflater.setFactory2(new LayoutInflater.Factory2() {
                        @Override
                        public View onCreateView(View parent, String tag, Context ctx, AttributeSet attrs) {
                            return onCreateView(tag, ctx, attrs);
                        }

                        @Override
                        public View onCreateView(String tag, Context ctx, AttributeSet attrs) {
                            return tag.startsWith("com.transsion.secondaryhome.view.") ? new StubHolder(ctx, attrs) : null;
                        }
                    });
                }
                return inflater;
            }
        };
        View root = views.apply(host, null, (view, pendingIntent, response) -> send(pendingIntent));
        shown.put(provider, root);
        return root;
    }

    /** What ComponentRouter delivers to a shown view: kept on the stub holder with that id. */
    public static void notifyView(ComponentName provider, int viewId, Bundle bundle) {
        View root = shown.get(provider);
        View target = root == null ? null : root.findViewById(viewId);
        if (target instanceof StubHolder) {
            ((StubHolder) target).notified.add(bundle);
        }
    }

    private static boolean send(PendingIntent pendingIntent) {
        try {
            pendingIntent.send();
            return true;
        } catch (PendingIntent.CanceledException e) {
            return false;
        }
    }

    /** The host's view in place of a stub view: holds the app's stub class and runs its methods. */
    public static final class StubHolder extends FrameLayout {
        public final ArrayList<Bundle> notified = new ArrayList<>();
        private View stub;

        public StubHolder(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public View getStub() {
            return stub;
        }

        @RemotableViewMethod
        public void setViewStubClass(String className) {
            try {
                stub = (View) Class.forName(className, true, getContext().getClassLoader())
                        .getConstructor(Context.class).newInstance(getContext());
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("stub class " + className, e);
            }
            removeAllViews();
            addView(stub, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        @RemotableViewMethod
        public void invokeStubMethod(Bundle bundle) {
            String name = bundle.getString("name");
            byte[] data = bundle.getByteArray("param");
            Parcel parcel = Parcel.obtain();
            TranParam param;
            try {
                parcel.unmarshall(data, 0, data.length);
                parcel.setDataPosition(0);
                param = TranParam.CREATOR.createFromParcel(parcel);
            } finally {
                parcel.recycle();
            }
            // Intents, PendingIntents and binders travelled beside the bytes: back into their places
            ArrayList<Object> args = new ArrayList<>(param.items);
            TreeMap<Integer, Object> aside = new TreeMap<>();
            if (param.keyIndexes != null) {
                for (Map.Entry<String, Integer> e : param.keyIndexes.entrySet()) {
                    Object value = bundle.getParcelable(e.getKey());
                    aside.put(e.getValue(), value != null ? value : bundle.getBinder(e.getKey()));
                }
            }
            for (Map.Entry<Integer, Object> e : aside.entrySet()) {
                args.add(e.getKey(), e.getValue());
            }
            for (Method m : stub.getClass().getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.size()) {
                    try {
                        m.invoke(stub, args.toArray());
                        return;
                    } catch (ReflectiveOperationException | IllegalArgumentException e) {
                        throw new IllegalStateException("invokeStubMethod " + name, e);
                    }
                }
            }
            throw new IllegalStateException("no stub method " + name + " for " + args.size() + " arguments");
        }
    }
}
