package com.Zallezo.Managers.ServerInterfaces;

import com.Zallezo.Model.ZPZallezoModel;

import java.util.List;

public interface ZPFetchZallezoCallback {
    /**
     * Receives the fetched zallezo models together with any exception from the fetch.
     */
    void onFetchCompleted(List<ZPZallezoModel> zallezoModels, Exception exception);
}
