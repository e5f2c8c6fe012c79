package com.dravenex.app.service
