// Stand-in for Unity's interface of an activity that hosts a player (Unity is not rebuilt here).
package com.unity3d.player;

public interface IUnityPlayerSupport {
    UnityPlayerForActivityOrService getUnityPlayerConnection();
}
